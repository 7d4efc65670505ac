/*
 * Runs file-transfer sessions for one connection. Command messages arrive as actionCommand events
 * and go through BufferingModule with start id 1 and alternative id 2; authorization events open
 * the stored request, and refusal events answer the client with an error response. Each action
 * string is prefixed with this class's name, so it stays distinct from the same suffix in other
 * modules.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.module.FileTransferModule;
import com.renvivex.easiair.server.util.SystemUtil;

public class CommandModule extends BufferingModule {

    private static final String actionPrefix = CommandModule.class.getName() + ".";
    public static final String actionCommand = actionPrefix + "action_command";
    public static final String actionAuthorized = actionPrefix + "action_authorized";
    public static final String actionRefuse = actionPrefix + "action_refuse";

    public CommandModule(EventBus eventBus, String id) {
        super(eventBus, id, actionCommand, actionAuthorized, actionRefuse);
    }

    @Override
    public void handleMessage(Message message, BaseModule module) {
        // Any running module for this connection is destroyed before a new start request is
        // handled.
        if (module != null) {
            module.destroy();
        }
        // In mastering mode a non-admin's request is only stored with DeviceManager; onAuthorized
        // later retrieves it as the active message of type 11 and opens it.
        if (bufferEnabled) {
            if (isAdmin()) {
                DeviceManager.getInstance().addAuthorizedDeviceMessage(name, message);
                FileTransferModule fileTransferModule = new FileTransferModule(AppContext.getContext(), name);
                fileTransferModule.onMessage(message);
            } else {
                DeviceManager.getInstance().addDeviceMessage(name, message);
            }
        } else {
            FileTransferModule fileTransferModule = new FileTransferModule(AppContext.getContext(), name);
            fileTransferModule.onMessage(message);
        }
    }

    @Override
    public void onAction(Event event, Object... args) {
        if (event == null) {
            return;
        }
        String action = event.getAction();
        if (action == null) {
            return;
        }
        if (matches(event, actionCommand)) {
            handleCommand((Message) args[0]);
        } else if (matches(event, actionAuthorized)) {
            onAuthorized();
        } else if (matches(event, actionRefuse)) {
            // The refuse event carries the original request's sequence number as its only
            // argument.
            sendRefuse((int) args[0]);
        }
    }

    private void sendRefuse(int sequence) {
        // The reply echoes that sequence with type 11, command 103 and a result of -102.
        BaseResponse response = SystemUtil.newMessageOfTypeWithSequence(BaseResponse.class, sequence,
                (byte) 11, (byte) 103);
        response.setResultType(-102);
        response.setFailReason("in bad mood");
        sendToClient(response);
    }

    private void handleCommand(Message message) {
        dispatchCommand(message, 1, 2);
    }

    private void onAuthorized() {
        Message message = DeviceManager.getInstance().getDevice(name).findActiveMessage((byte) 11);
        if (message != null) {
            FileTransferModule fileTransferModule = new FileTransferModule(AppContext.getContext(), name);
            fileTransferModule.handleOpenRequest(message);
        } else {
            // With no stored request, tip 3 is posted carrying a null message.
            sendError(message);
        }
    }
}
