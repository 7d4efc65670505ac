/*
 * Receives remote-control requests from one client, identified by the address kept in context, and
 * starts, stores or refuses each one. handleMessage branches on bufferEnabled from
 * BufferingModule. When it is set, requests are sorted by type and either started at once for an
 * admin client or stored with DeviceManager. Otherwise an existing module takes the message, or a
 * new RemoteControlModule is made when this ip is the only one in use. Stored requests start later
 * through ACTION_AUTHORIZED, and replies and close notices go back through sendToClient.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.module.RemoteControlModule;
import com.renvivex.easiair.server.util.ConnectionManager;
import com.renvivex.easiair.server.util.MasteringHelper;
import com.renvivex.easiair.server.util.ScreenMirroringHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

public class ControlledRemoteControlHandler extends BufferingModule {

    private static final String actionPrefix = ControlledRemoteControlHandler.class.getName() + '.';
    public static final String ACTION_COMMAND = actionPrefix + "action_command";
    public static final String ACTION_AUTHORIZED = actionPrefix + "action_authorized";
    public static final String ACTION_CLOSE = actionPrefix + "action_close";
    public static final String ACTION_RESPONSE = actionPrefix + "action_response";

    public ControlledRemoteControlHandler(EventBus bus, String ip) {
        super(bus, ip, ACTION_COMMAND,
                ACTION_AUTHORIZED,
                ACTION_CLOSE,
                ACTION_RESPONSE);
    }

    @Override
    public void handleMessage(Message message, BaseModule exist) {
        Logger.d(tag, "Controlled onModuleRequest ip:" + context);
        // In buffered mode every message is cast to RemoteControlRequest, so only that type may
        // arrive while bufferEnabled is set.
        if (bufferEnabled) {
            dispatchControlRequest((RemoteControlRequest) message);
        } else {
            handleUncontrolledRequest(message, exist);
        }
    }

    private void dispatchControlRequest(RemoteControlRequest request) {
        // Type 2 goes to handleStopRequest, type 3 to handleControlGranted, and every other type,
        // unknown ones included, to handleDefaultRequest.
        switch (request.getRequestType()) {
            case 2:
                handleStopRequest(request);
                break;
            case 3:
                handleControlGranted(request);
                break;
            default:
                handleDefaultRequest(request);
                break;
        }
    }

    private void handleControlGranted(RemoteControlRequest request) {
        // An admin clears existing connections, stores the request as authorized and starts
        // control at once. For others the request is stored and still starts immediately when
        // MasteringHelper is not busy, unlike in handleDefaultRequest.
        if (isAdmin()) {
            MasteringHelper.getInstance().clearConnections();
            DeviceManager.getInstance().addAuthorizedDeviceMessage(context, request);
            new RemoteControlModule(AppContext.getContext(), context).startRemoteControl(request);
        } else {
            DeviceManager.getInstance().addDeviceMessage(context, request);
            if (!MasteringHelper.getInstance().isBusy()) {
                new RemoteControlModule(AppContext.getContext(), context).startRemoteControl(request);
            }
        }
    }

    private void handleStopRequest(RemoteControlRequest request) {
        // Disconnects every connection first, then hands the request to a new RemoteControlModule;
        // admin status is not checked.
        ConnectionManager.getInstance().disconnectAll();
        new RemoteControlModule(AppContext.getContext(), context).startRemoteControl(request);
    }

    private void handleDefaultRequest(RemoteControlRequest request) {
        if (isAdmin()) {
            MasteringHelper.getInstance().clearConnections();
            DeviceManager.getInstance().addAuthorizedDeviceMessage(context, request);
            new RemoteControlModule(AppContext.getContext(), context).startRemoteControl(request);
        } else {
            // A non-admin request is only stored and waits for ACTION_AUTHORIZED.
            DeviceManager.getInstance().addDeviceMessage(context, request);
        }
    }

    private void handleUncontrolledRequest(Message message, BaseModule exist) {
        if (exist != null) {
            exist.onMessage(message);
        } else {
            // With no existing module, a new one is created only when this ip is the single
            // mirroring ip and ConnectionManager has no devices; otherwise the client gets -101
            // with port 0.
            if (ScreenMirroringHelper.getInstance().isSingleIp(context)
                    && ConnectionManager.getInstance().hasNoDevices()) {
                new RemoteControlModule(AppContext.getContext(), context).onMessage(message);
            } else {
                Logger.d(tag, "Controlled onOutOfLimit ip:" + context);
                sendResponse(message.getSequence(), -101, "out of limit", 0);
            }
        }
    }

    /**
     * Echoes the request's sequence; ACTION_RESPONSE supplies sequence, result, reason and port in
     * that order.
     */
    private void sendResponse(int sequence, int resultType, String reason, int port) {
        RemoteControlResponse response = SystemUtil.newMessageOfTypeWithSequence(RemoteControlResponse.class,
                sequence, (byte) 3, (byte) 101);
        response.setPort(port);
        response.setResultType(resultType);
        response.setFailReason(reason);

        sendToClient(response);
    }

    @Override
    public void onAction(Event event, Object... args) {
        if (matches(event, ACTION_COMMAND)) {
            handleCommand((Message) args[0]);
        } else if (matches(event, ACTION_AUTHORIZED)) {
            onAuthorized();
        } else if (matches(event, ACTION_CLOSE)) {
            sendClose(((Boolean) args[0]).booleanValue());
        } else if (matches(event, ACTION_RESPONSE)) {
            sendResponse(((int) args[0]), (int) args[1], (String) args[2], (int) args[3]);
        }
    }

    private void handleCommand(Message message) {
        dispatchCommand(message, 1, 2);
    }

    private void sendClose(boolean waitAuthorization) {
        CloseBaseResponse response = SystemUtil.
                newMessageOfType(CloseBaseResponse.class, (byte) 3, (byte) 102);
        // Type 2 when the close waits for authorization, 1 otherwise.
        response.setType(waitAuthorization ? 2 : 1);
        sendToClient(response);
    }

    private void onAuthorized() {
        // Looks up the stored active type-3 message, and getDevice's result is used directly, so a
        // device for this ip must exist. When found, connections are cleared and a new module
        // handles it; otherwise sendError is called with the null message.
        Message message = DeviceManager.getInstance().getDevice(context).findActiveMessage((byte) 3);
        if (message != null) {
            MasteringHelper.getInstance().clearConnections();
            new RemoteControlModule(AppContext.getContext(), context).onMessage(message);
        } else {
            sendError(message);
        }
    }
}
