/*
 * Handles the controlled side of a remote control session. onMessage passes the request to
 * startRemoteControl, which opens a UInputHelper sized to this screen, starts the shared
 * DataReceiver and answers with its port. Later touch points come in through onCommand and become
 * absolute pointer actions in inject. onFinish tells the sender, drops the device entry and
 * destroys the module, and destroy closes the input device.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;

import com.renvivex.core.bus.Event;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.easiair.server.handler.ControlledRemoteControlHandler;
import com.renvivex.easiair.server.net2.DataReceiver;
import com.renvivex.easiair.server.util.HidKeyEvents;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.util.UInputHelper;
import com.renvivex.log.Logger;

/**
 * A sender controls this TV (type 3): it is answered with the UDP port of DataReceiver (3/101),
 * and its touch points (3/21..29, by UDP or TCP, x and y on a 0..65535 scale) are injected as
 * input through UInputHelper. 3/2 ends it (3/102). Registered under ControlledRemoteControlHandler.
 */
public class RemoteControlModule extends BaseModule {

    /**
     * Created for each request that is not a stop and closed in destroy; inject uses it, so it
     * must be set by startRemoteControl before points arrive.
     */
    private UInputHelper input;

    public RemoteControlModule(Context context, String ip) {
        super(ControlledRemoteControlHandler.class, context, ip, (byte) 3);
    }

    @Override
    public void onMessage(Message message) {
        // Every message reaching onMessage is cast to RemoteControlRequest; a message of another
        // type would throw ClassCastException.
        startRemoteControl((RemoteControlRequest) message);
    }

    /**
     * Request type 2 (a stop, in mastering mode) only ends the control.
     */
    public void startRemoteControl(RemoteControlRequest request) {
        Logger.d(tag, "startRemoteControl requestType:" + request.getRequestType());
        // A stop passes fromServer true to onFinish, the same flag the TV side uses when it ends a
        // session.
        if (request.getRequestType() == 2) {
            onFinish(true, false);
            return;
        }
        // Built with this screen's width and height and opened before the port is reported, so the
        // first point finds it ready.
        input = new UInputHelper(SystemUtil.getScreenWidth(), SystemUtil.getScreenHeight());
        input.open();
        // DataReceiver is a shared singleton; its port is read only after start, so the response
        // carries the port in use.
        DataReceiver.getInstance().start();
        // Arguments are the request sequence, result 1, an empty reason and the receiver port.
        dispatchAction(createAction(ControlledRemoteControlHandler.ACTION_RESPONSE), request.getSequence(), 1, "",
                DataReceiver.getInstance().getPort());
    }

    @Override
    public void onCommand(Message message) {
        // Points arrive as UdpPoint whatever their transport; any other command matters only if
        // its id is 2.
        if (message instanceof UdpPoint) {
            inject((UdpPoint) message);
        } else if (message.getCommandId() == 2) {
            onFinish(false, false);
        }
    }

    private void inject(UdpPoint point) {
        // Command ids 21 to 29 pick the action; 23, 24 and any id outside the list fall to default
        // and are only logged.
        switch (point.getCommandId()) {
            case 21:
                input.downAbsolute(point.getX(), point.getY());
                break;
            case 22:
                input.upAbsolute();
                break;
            case 25:
                input.moveAbsolute(point.getX(), point.getY());
                break;
            case 26:
                input.pressAbsolute(point.getX(), point.getY());
                break;
            case 27:
                // The pointer is moved first so the right button press lands where the sender
                // touched.
                input.moveAbsolute(point.getX(), point.getY());
                input.keyPress(HidKeyEvents.KeyCode.BTN_RIGHT, false, true);
                break;
            case 28:
                input.doublePressAbsolute(point.getX(), point.getY());
                break;
            case 29:
                // Only y is used; the x of a scroll point is ignored.
                input.scroll(point.getY());
                break;
            default:
                Logger.d(tag, "unknown control " + point.getCommandId());
                break;
        }
    }

    /**
     * Tells the sender (3/102, type 2 when the TV ended it) and removes the module.
     */
    @Override
    public void onFinish(boolean fromServer, boolean animation) {
        // The sender is told first, then the device entry is dropped, then destroy closes the
        // input and tears the module down.
        dispatchAction(createAction(ControlledRemoteControlHandler.ACTION_CLOSE), fromServer);
        DeviceManager.getInstance().removeDeviceMessage(moduleId, moduleType);
        destroy();
    }

    @Override
    public void destroy() {
        // Null when no control was started, for example when a stop request came first, hence the
        // check.
        if (input != null) {
            input.close();
            input = null;
        }
        super.destroy();
    }

    @Override
    protected void handleAction(Event action, Object... args) {
        // Actions go through ModuleRegistry to the ControlledRemoteControlHandler entry for this
        // module's id.
        ModuleRegistry.getInstance().notifyListener(ControlledRemoteControlHandler.class, moduleId, action, args);
    }

    @Override
    protected void registerListener() {
        // Paired with unregisterListener, which removes the same class and moduleId entry.
        ModuleRegistry.getInstance().registerModule(ControlledRemoteControlHandler.class, this);
    }

    @Override
    protected void unregisterListener() {
        ModuleRegistry.getInstance().unregisterModule(ControlledRemoteControlHandler.class, moduleId);
    }
}
