/*
 * Handles desktop-mirroring requests from one client, identified by the address kept in context. A
 * request reaching handleMessage starts mirroring through ScreenMirroringHelper, is stored with
 * DeviceManager to wait for ACTION_AUTHORIZED, or is refused with -101. Which one happens depends
 * on bufferEnabled, admin status and whether MasteringHelper is busy. Results and close notices
 * arrive as bus actions and are turned into replies sent through sendToClient.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopResponse;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.util.ConnectionManager;
import com.renvivex.easiair.server.util.MasteringHelper;
import com.renvivex.easiair.server.util.ScreenMirroringHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

public class RemoteDesktopHandler extends BufferingModule {

    private static final String actionPrefix = RemoteDesktopHandler.class.getName() + '.';
    public static final String ACTION_COMMAND = actionPrefix + "action_command";
    public static final String ACTION_AUTHORIZED = actionPrefix + "action_authorized";
    public static final String ACTION_DESKTOP_MIRRORING_RESPONSE = actionPrefix + "action_desktop_mirroring_response";
    public static final String ACTION_DESKTOP_MIRRORING_STOP = actionPrefix + "action_desktop_mirroring_stop";
    public static final String ACTION_CLOSE_DESKTOP_MIRRORING = actionPrefix + "action_close_desktop_mirroring";

    public RemoteDesktopHandler(EventBus bus, String ip) {
        super(bus, ip, ACTION_COMMAND,
                ACTION_DESKTOP_MIRRORING_RESPONSE,
                ACTION_AUTHORIZED,
                ACTION_CLOSE_DESKTOP_MIRRORING);
    }

    private void handleCommand(Message message) {
        // Passes ids 1 and 3 to dispatchCommand in BufferingModule.
        dispatchCommand(message, 1, 3);
    }

    @Override
    public void handleMessage(Message message, BaseModule exist) {
        handleMirroringRequest(message);
    }


    private void sendCloseMirroring(boolean waitAuthorization) {
        CloseBaseResponse response = SystemUtil.
                newMessageOfType(CloseBaseResponse.class, (byte) 4, (byte) 103);
        // Type 2 when the close waits for authorization, 1 otherwise, as in the remote-control
        // handler.
        response.setType(waitAuthorization ? 2 : 1);

        sendToClient(response);
    }


    private void sendMirroringResponse(int sequence, int resultType, String reason, int port) {
        RemoteDesktopResponse response = SystemUtil.
                newMessageOfTypeWithSequence(RemoteDesktopResponse.class, sequence,
                        (byte) 4, (byte) 101);
        response.setResultType(resultType);
        response.setFailReason(reason);
        // Screen size and video port are filled only for a result of 1; failures carry just the
        // code and reason.
        if (resultType == 1) {
            response.setScreenWidth(SystemUtil.getScreenWidth());
            response.setScreenHeight(SystemUtil.getScreenHeight());
            response.setVideoPort(port);
        }
        sendToClient(response);
    }

    @Override
    public void onAction(Event event, Object... args) {
        // Events without an action are ignored, and each action's arguments are cast without
        // checks in a fixed order.
        if (null != event && null != event.getAction()) {
            if (matches(event, ACTION_COMMAND)) {
                handleCommand((Message) args[0]);
            } else if (matches(event, ACTION_DESKTOP_MIRRORING_RESPONSE)) {
                sendMirroringResponse(((int) args[0]),
                        (int) args[1],
                        ((String) args[2]),
                        (int) args[3]);
            } else if (matches(event, ACTION_AUTHORIZED)) {
                onAuthorized();
            } else if (matches(event, ACTION_CLOSE_DESKTOP_MIRRORING)) {
                sendCloseMirroring(((Boolean) args[0]).booleanValue());
            }
        }
    }

    private void handleMirroringRequest(Message request) {
        Logger.d(tag, "Mirroring onMirroringRequest ip:" + context);
        // With buffering, an admin disconnects everything and starts mirroring with the flag true,
        // while others only have the request stored. Without buffering, mirroring starts with the
        // flag false unless MasteringHelper is busy, in which case the client gets -101 with an
        // empty reason and port 0.
        if (bufferEnabled) {
            if (isAdmin()) {
                ConnectionManager.getInstance().disconnectAll();
                DeviceManager.getInstance().addAuthorizedDeviceMessage(context, request);
                ScreenMirroringHelper.getInstance().startMirroringActivity(AppContext.getContext(), request, context, true);
            } else {
                DeviceManager.getInstance().addDeviceMessage(context, request);
            }
        } else {
            if (!MasteringHelper.getInstance().isBusy()) {
                ScreenMirroringHelper.getInstance().startMirroringActivity(AppContext.getContext(), request, context, false);
            } else {
                Logger.d(tag, "Mirroring onMirroringOutOfWindow ip:" + context);
                sendMirroringResponse(request.getSequence(), -101, "", 0);
            }
        }
    }

    private void onAuthorized() {
        // Finds the stored active type-4 message, and a device for this ip must exist. When found,
        // all connections are dropped and mirroring starts with the flag true; otherwise sendError
        // receives the null value.
        Message request = DeviceManager.getInstance().getDevice(context).findActiveMessage((byte) 4);
        if (request != null) {
            ConnectionManager.getInstance().disconnectAll();
            ScreenMirroringHelper.getInstance().startMirroringActivity(AppContext.getContext(), request, context, true);
        } else {
            sendError(request);
        }
    }
}
