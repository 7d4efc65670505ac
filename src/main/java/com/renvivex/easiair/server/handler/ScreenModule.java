/*
 * Handles screen sharing for one connection. Command messages go through BufferingModule with
 * start id 2 and alternative id 3. The start request is shown through
 * MainPopupView.START_SCREEN_ACTION or held in DeviceManager until authorized, and incoming video
 * and audio frames are passed to the session presenter. Response events carry the message type as
 * their first argument, so replies are built with that type and fixed command ids 102, 103, 105,
 * 106, 108 and 110 before going to the client by connection name.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.screen.PptOperateMessage;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.BaseScreenPresenter;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.module.PayloadPool;
import com.renvivex.easiair.server.module.VideoFramePool;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.MainPopupView;
import com.renvivex.log.Logger;

public class ScreenModule extends BufferingModule {

    private static final String actionPrefix = ScreenModule.class.getName() + ".";
    public static final String actionCommand = actionPrefix + "action_command";
    public static final String actionScreenCommandStop = actionPrefix + "action_screen_command_stop";
    public static final String actionScreenOrientationChanged = actionPrefix + "action_screen_orientation_changed";
    public static final String actionScreenTuioRequest = actionPrefix + "action_screen_tuio_request";
    public static final String actionScreenStartResponse = actionPrefix + "action_screen_start_response";
    public static final String actionSendResolution = actionPrefix + "action_send_resolution";
    public static final String actionScreenStopResponse = actionPrefix + "action_screen_stop_response";
    public static final String actionTuioResponse = actionPrefix + "action_tuio_response";
    public static final String actionFillWindow = actionPrefix + "action_fill_window";
    public static final String actionOutputFormatChange = actionPrefix + "action_output_format_change";
    public static final String actionMediaCodecError = actionPrefix + "action_media_codec_error";
    public static final String actionAuthorized = actionPrefix + "action_authorized";
    public static final String actionHideLoadingView = actionPrefix + "action_hide_loading_view";
    public static final String actionClientRejectView = actionPrefix + "action_client_reject_view";
    public static final String actionKeyboard = actionPrefix + "action_keyboard";
    public static final String actionPptOperate = actionPrefix + "action_ppt_operate";
    public static final String actionPptMode = actionPrefix + "action_ppt_mode";

    /**
     * Eight actions are subscribed; the other declared constants, such as actionClientRejectView,
     * are not part of this subscription.
     */
    public ScreenModule(EventBus eventBus, String name) {
        super(eventBus, name, actionCommand, actionScreenStartResponse,
                actionSendResolution, actionScreenStopResponse, actionTuioResponse,
                actionAuthorized, actionKeyboard, actionPptOperate);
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
        } else if (matches(event, actionScreenStartResponse)) {
            // Argument order: type, sequence, result type, video port, audio port; each is
            // unboxed, so none may be null.
            sendScreenShareResponse((byte) args[0], (int) args[1],
                    (int) args[2], (int) args[3], (int) args[4]);
        } else if (matches(event, actionSendResolution)) {
            sendWindowSize((byte) args[0], (int) args[1], (int) args[2]);
        } else if (matches(event, actionScreenStopResponse)) {
            sendCloseResponse((byte) args[0], (int) args[1]);
        } else if (matches(event, actionTuioResponse)) {
            sendResult((byte) args[0], (int) args[1], (int) args[2]);
        } else if (matches(event, actionAuthorized)) {
            // The authorized event carries the message type to look up, not a fixed type as in the
            // other modules.
            resendBuffered((byte) args[0]);
        } else if (matches(event, actionKeyboard)) {
            // The keyboard event answers with a bare base message of the given type and command id
            // 108.
            sendResolution((byte) args[0]);
        } else if (matches(event, actionPptOperate)) {
            sendPptOperate((byte) args[0], (int) args[1]);
        }
    }

    @Override
    public void handleMessage(Message message, BaseModule module) {
        // Every message with the start id must be a ScreenShareRequest, or this cast throws
        // ClassCastException.
        ScreenShareRequest screenShare = (ScreenShareRequest) message;
        if (bufferEnabled && module == null) {
            // Unlike the other modules, requests that isFiltered marks as needing authorization
            // are started at once here, alongside admin requests; the rest wait for
            // actionAuthorized.
            if (isAdmin() || isFiltered(message)) {
                DeviceManager.getInstance().addAuthorizedDeviceMessage(name, message);
                send2(new Event(MainPopupView.START_SCREEN_ACTION), message,
                        name, screenShare.getDisplayMode() == 1);
            } else {
                DeviceManager.getInstance().addDeviceMessage(name, message);
            }
        } else {
            send2(new Event(MainPopupView.START_SCREEN_ACTION), message,
                    name, screenShare.getDisplayMode() == 1);
        }
    }

    private void handleCommand(Message message) {
        // Start id 2, alternative id 3: command 3 with no module can post tip 1, because the
        // type-3/102 exclusion in isBufferable never matches alternative id 3.
        dispatchCommand(message, 2, 3);
    }

    @Override
    protected void onMessageHandled(Message message) {
        // Runs after a message is queued with no module; for command id 1 the device mode is
        // cleared and a reject-view event goes out with this name and code 6.
        if (message.getCommandId() == 1) {
            DeviceManager.getInstance().updateDeviceMode(name, false);
            send2(new Event(actionClientRejectView), name, 6);
        }
    }

    public void onVideoReceive(Frame frame) {
        // The cast assumes the module registered for this class and name is a BaseScreenPresenter.
        BaseScreenPresenter screenPresenter = (BaseScreenPresenter) getSession();
        if (screenPresenter != null) {
            screenPresenter.onVideoReceive(frame);
        } else {
            Logger.error(TAG, "onVideoReceive: module is null");
            // Without a presenter, the video frame is returned to VideoFramePool.
            VideoFramePool.recycle(frame);
        }
    }

    public void onAudioReceive(Frame frame) {
        BaseScreenPresenter screenPresenter = (BaseScreenPresenter) getSession();
        if (screenPresenter != null) {
            screenPresenter.onAudioReceive(frame);
        } else {
            Logger.error(TAG, "onAudioReceive: module is null");
            // As with video, an audio frame with no presenter goes back to its pool, here
            // PayloadPool.
            PayloadPool.recycle(frame);
        }
    }

    private void sendResult(byte type, int sequence, int resultType) {
        // Result replies always use command id 106 and an empty fail reason.
        BaseResponse response = SystemUtil.newMessageOfTypeWithSequence(BaseResponse.class,
                sequence, type, (byte) 106);
        response.setResultType(resultType);
        response.setFailReason("");
        sendToClient(response);
    }

    private void sendCloseResponse(byte type, int state) {
        CloseBaseResponse response = SystemUtil.newMessageOfType(CloseBaseResponse.class,
                type, (byte) 103);
        // The state goes straight into the close type, whereas ImageModule maps a flag to 1 or 2.
        response.setType(state);
        sendToClient(response);
    }

    private void sendWindowSize(byte type, int width, int height) {
        WindowSize windowSize = SystemUtil.newMessageOfType(WindowSize.class,
                type, (byte) 105);
        windowSize.setScreenWidth(width);
        windowSize.setScreenHeight(height);
        sendToClient(windowSize);
    }

    private void sendScreenShareResponse(byte type, int sequence, int resultType,
                                         int videoPort, int audioPort) {
        // The share reply echoes the request sequence and carries the video and audio ports given
        // in the event.
        ScreenShareResponse response = SystemUtil.newMessageOfTypeWithSequence(
                ScreenShareResponse.class, sequence, type, (byte) 102);
        response.setResultType(resultType);
        response.setFailReason("");
        response.setVideoPort(videoPort);
        response.setAudioPort(audioPort);
        sendToClient(response);
    }

    /**
     * Takes the message of this type stored while awaiting authorization and starts it with the
     * flag true only when its displayMode is 1. With none pending, error tip 3 is sent.
     */
    private void resendBuffered(byte type) {
        Message message = DeviceManager.getInstance().getDevice(name).findActiveMessage(type);
        if (message != null) {
            send2(new Event(MainPopupView.START_SCREEN_ACTION), message, name,
                    message instanceof ScreenShareRequest && ((ScreenShareRequest) message).getDisplayMode() == 1);
        } else {
            sendError(message);
        }
    }

    private void sendResolution(byte type) {
        sendToClient(SystemUtil.newMessageWithBase(1,
                type, (byte) 108));
    }

    private void sendPptOperate(byte type, int operate) {
        PptOperateMessage message = SystemUtil.newMessageOfType(PptOperateMessage.class,
                type, (byte) 110);
        message.setOperate(operate);
        sendToClient(message);
    }

}
