/*
 * Handles image sharing for one connection on message type 9. Command messages go through
 * BufferingModule with start id 1 and alternative id 2. A start request either shows the image
 * through MainPopupView.START_SCREEN_ACTION or waits in DeviceManager until actionAuthorized; it
 * waits in mastering mode when the sender is a non-admin and no module exists. Result, close,
 * load, scale and rotate events become type 9 replies with command ids 101 to 105, sent to the
 * client by connection name.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.image.ImageLoadResponse;
import com.renvivex.easiair.protocol.image.ImageRotateBase;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.MainPopupView;

public class ImageModule extends BufferingModule {

    private static final String actionPrefix = ImageModule.class.getName() + ".";
    public static final String actionCommand = actionPrefix + "action_command";
    public static final String actionAuthorized = actionPrefix + "action_authorized";
    public static final String actionLoadResponse = actionPrefix + "action_load_response";
    public static final String actionScale = actionPrefix + "action_scale";
    public static final String actionRotate = actionPrefix + "action_rotate";
    public static final String actionStop = actionPrefix + "action_stop";
    public static final String actionResponse = actionPrefix + "action_response";
    public static final String actionClose = actionPrefix + "action_close";
    public static final String actionScaleToClient = actionPrefix + "action_scale_to_client";
    public static final String actionRotateToClient = actionPrefix + "action_rotate_to_client";

    public ImageModule(EventBus eventBus, String name) {
        super(eventBus, name, actionCommand, actionResponse, actionClose,
                actionScaleToClient, actionLoadResponse, actionRotateToClient, actionAuthorized);
    }

    @Override
    public void handleMessage(Message message, BaseModule module) {
        // Unlike CommandModule, an existing module is not destroyed; with one present, or outside
        // mastering mode, the request is started at once.
        if (bufferEnabled && module == null) {
            if (isAdmin()) {
                DeviceManager.getInstance().addAuthorizedDeviceMessage(name, message);
                // Admins are recorded as authorized and started immediately; the last argument is
                // always false in this module.
                send2(new Event(MainPopupView.START_SCREEN_ACTION), message, name, false);
            } else {
                DeviceManager.getInstance().addDeviceMessage(name, message);
            }
        } else {
            send2(new Event(MainPopupView.START_SCREEN_ACTION), message, name, false);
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
        } else if (matches(event, actionLoadResponse)) {
            // Argument order is result type, fail reason, image id, sequence; the int casts need
            // non-null Integer values.
            sendLoadResponse((int) args[0], (String) args[1], (String) args[2], (int) args[3]);
        } else if (matches(event, actionResponse)) {
            sendResponse((int) args[0], (int) args[1]);
        } else if (matches(event, actionClose)) {
            // Close type 2 is sent when the flag is true, otherwise 1.
            sendClose((boolean) args[0]);
        } else if (matches(event, actionScaleToClient)) {
            // Arguments are image id, centre x, centre y and scale, each passed as a boxed Double.
            sendScale((String) args[0], (double) args[1], (double) args[2], (double) args[3]);
        } else if (matches(event, actionRotateToClient)) {
            sendRotate((String) args[0], (double) args[1]);
        } else if (matches(event, actionAuthorized)) {
            onAuthorized();
        }
    }

    private void handleCommand(Message message) {
        dispatchCommand(message, 1, 2);
    }

    private void sendLoadResponse(int resultType, String failReason, String id, int sequence) {
        // The reply echoes the client's sequence under command id 103.
        ImageLoadResponse response = SystemUtil.newMessageOfTypeWithSequence(
                ImageLoadResponse.class, sequence, (byte) 9, (byte) 103);
        response.setResultType(resultType);
        response.setFailReason(failReason);
        response.setImageId(id);
        sendToClient(response);
    }

    /**
     * Every result reply carries an empty fail reason, whatever the result type.
     */
    private void sendResponse(int sequence, int resultType) {
        BaseResponse response = SystemUtil.newMessageOfTypeWithSequence(BaseResponse.class, sequence,
                (byte) 9, (byte) 101);
        response.setResultType(resultType);
        response.setFailReason("");
        sendToClient(response);
    }

    private void sendClose(boolean playAllowed) {
        CloseBaseResponse response = SystemUtil.newMessageOfType(
                CloseBaseResponse.class, (byte) 9, (byte) 102);
        response.setType(playAllowed ? 2 : 1);
        sendToClient(response);
    }

    /**
     * Scale and rotate messages are built without a sequence, unlike the load and result replies.
     */
    private void sendScale(String id, double x, double y, double scale) {
        ImageScaleBase scaleBase = SystemUtil.newMessageOfType(ImageScaleBase.class,
                (byte) 9, (byte) 104);
        scaleBase.setImageId(id);
        scaleBase.setCenterX(x);
        scaleBase.setCenterY(y);
        scaleBase.setScale(scale);
        sendToClient(scaleBase);
    }

    private void sendRotate(String id, double angle) {
        ImageRotateBase rotateBase = SystemUtil.newMessageOfType(ImageRotateBase.class,
                (byte) 9, (byte) 105);
        rotateBase.setImageId(id);
        rotateBase.setRotateAngle(angle);
        sendToClient(rotateBase);
    }

    private void onAuthorized() {
        // Takes the stored type 9 request; if none exists, tip 3 is posted with a null message.
        Message message = DeviceManager.getInstance().getDevice(name).findActiveMessage((byte) 9);
        if (message != null) {
            send2(new Event(MainPopupView.START_SCREEN_ACTION), message, name, false);
        } else {
            sendError(message);
        }
    }
}
