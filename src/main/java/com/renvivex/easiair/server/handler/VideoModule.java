/*
 * Server-side handler that turns bus actions for one video session into protocol messages for the
 * client, and routes incoming client commands toward the screen popup. handleMessage either
 * forwards a command at once with START_SCREEN_ACTION or, while buffering is on and no module is
 * given, stores it in DeviceManager; onAuthorized later replays the active cached message.
 * onAction unpacks positional args for each action and calls a private sender. Each message built
 * here has 8 as its first type byte and goes out through sendToClient.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.media.MediaIdentify;
import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.MainPopupView;
import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.log.Logger;

public class VideoModule extends BufferingModule{

    public static final int PRIORITY = 5;

    /**
     * Prefixing with the full class name keeps these action strings apart from other classes'
     * actions, e.g. ACTION_COMMAND becomes
     * "com.renvivex.easiair.server.handler.VideoModule.action_command".
     */
    private static final String PREFIX = VideoModule.class.getName() + ".";

    public static final String ACTION_COMMAND = PREFIX + "action_command";

    public static final String ACTION_AUTHORIZED = PREFIX + "action_authorized";

    /**
     * 播放
     */
    public static final String ACTION_VIDEO_PLAY = PREFIX + "action_video_play";

    /**
     * 暂停
     */
    public static final String ACTION_VIDEO_PAUSE = PREFIX + "action_video_pause";

    /**
     * 停止
     */
    public static final String ACTION_VIDEO_STOP = PREFIX + "action_video_stop";

    /**
     * 快进
     */
    public static final String ACTION_VIDEO_SEEK_TO = PREFIX + "action_video_seekTo";

    /**
     * 改变音量
     */
    public static final String ACTION_VIDEO_VOLUME = PREFIX + "action_video_volume";

    public static final String ACTION_VIDEO_CHANGE = PREFIX + "action_video_change";

    /**
     * 响应控制命令
     */
    public static final String ACTION_VIDEO_COMMAND_RESPONSE = PREFIX + "action_video_command_response";

    /**
     * 主动关闭
     */
    public static final String ACTION_VIDEO_CLOSE = PREFIX + "action_video_close";

    public static final String ACTION_VIDEO_SEND_MESSAGE = PREFIX + "action_video_send_message";

    /**
     * 拒绝
     */
    public static final String ACTION_VIDEO_REFUSE = PREFIX + "action_video_refuse";

    /**
     * 当前播放进度
     */
    public static final String ACTION_VIDEO_CURRENT_POSITION = PREFIX + "action_video_current_position";



    /**
     * Only the actions listed here are passed to the base class. The play, pause, stop, seek,
     * volume and change actions are not among them, and onAction has no branch for them.
     */
    public VideoModule(EventBus eventBus, String parentId) {
        super(eventBus, parentId, ACTION_COMMAND, ACTION_VIDEO_COMMAND_RESPONSE,
                ACTION_VIDEO_CLOSE, ACTION_VIDEO_SEND_MESSAGE, ACTION_VIDEO_REFUSE,
                ACTION_VIDEO_CURRENT_POSITION, ACTION_AUTHORIZED);
    }

    /**
     * 处理客户端传来的命令
     *
     * @param command 命令
     */
    @Override
    public void handleMessage(Message command, BaseModule module) {
        Logger.d(tag, "onModuleRequest");
        // Only a buffering-enabled call with no module is held back. An admin's message is still
        // forwarded at once but is also recorded as authorized; anyone else's is cached in
        // DeviceManager and nothing is forwarded now.
        if (bufferEnabled && module == null) {
            if (isAdmin()) {
                DeviceManager.getInstance().addAuthorizedDeviceMessage(moduleId, command);
                send2(new Event(MainPopupView.START_SCREEN_ACTION), command, moduleId, false);
            } else {
                /** 将连续发送命令 缓存起来 */
                DeviceManager.getInstance().addDeviceMessage(moduleId, command);
            }
        } else {
            // With buffering off, or when a module is passed, the command goes straight to the
            // popup through START_SCREEN_ACTION.
            send2(new Event(MainPopupView.START_SCREEN_ACTION), command, moduleId, false);
        }
    }

    /**
     * 处理action
     *
     * @param action 具体action
     * @param args   参数
     */
    @Override
    public void onAction(Event action, Object... args) {
        // Events without an action name are ignored. The branches below are exclusive, and each
        // casts args by position, so a missing, null or wrongly typed argument throws an index,
        // unboxing or cast exception.
        if (action == null || action.getAction() == null) {
            return;
        }
        /** 收到客户端 发过来的命令 */
        if (isAction(action, ACTION_COMMAND)) {
            handleCommand((Message) args[0]);
        }

        /** 收到控制反馈 */
        else if (isAction(action, ACTION_VIDEO_COMMAND_RESPONSE)) {
            // Expected args are the sequence (Integer), the command id (Byte) and the result type
            // (Integer).
            sendCommandResponse((int) args[0], (byte) args[1], (int) args[2]);
        }

        /** 主动关闭会话 */
        else if (isAction(action, ACTION_VIDEO_CLOSE)) {
            // True marks a server-side close, which sendClose reports as type 2.
            sendClose((boolean) args[0]);
        }

        /** 发送视频标识 */
        else if (isAction(action, ACTION_VIDEO_SEND_MESSAGE)) {
            sendVideoIdentify((byte) args[0], (String) args[1]);
        }

        /** 拒绝播放 */
        else if (isAction(action, ACTION_VIDEO_REFUSE)) {
            sendRefuse((int) args[0], (int) args[1]);
        }

        /** 当前播放进度 */
        else if (isAction(action, ACTION_VIDEO_CURRENT_POSITION)) {
            sendPlayTime((int) args[0], (int) args[1], (String) args[2]);
        }

        /** 开始播放下一个 */
        else if (isAction(action, ACTION_AUTHORIZED)) {
            onAuthorized();
        }
    }

    /**
     * 处理缓存的命令
     */
    private void onAuthorized() {
        // Looks up this device's active cached message with type byte 8 and replays it along the
        // same path that handleMessage uses for forwarding.
        Message message = DeviceManager.getInstance().getDevice(moduleId).findActiveMessage((byte) 8);
        if (message != null) {
            send2(new Event(MainPopupView.START_SCREEN_ACTION), message, moduleId, false);
        } else {
            sendError(message);
        }
    }

    /**
     * 发送当前播放进度
     *
     * @param playTime
     */
    private void sendPlayTime(int playTime, int initiative, String videoId) {
        // Command id 102 carries the play-time report; the initiative flag and videoId are copied
        // unchanged.
        MediaPlayTime mediaPlayTime = SystemUtil.newMessageOfType(MediaPlayTime.class, (byte) 8, (byte) 102);
        mediaPlayTime.setPlayTime(playTime);
        mediaPlayTime.setIsInitiative(initiative);
        mediaPlayTime.setVideoId(videoId);
        sendToClient(mediaPlayTime);
    }

    /**
     * 发送拒绝播放
     *
     * @param sequence
     */
    private void sendRefuse(int sequence, int resultType) {
        // A refusal is a command response with command id 101; e.g. sendRefuse(7, 2) sends a
        // BaseResponse with sequence 7, command 101 and result type 2.
        sendCommandResponse(sequence, (byte) 101, resultType);
    }

    /**
     * 决定是否缓存会话
     */
    private void handleCommand(Message m) {
        // Leaves the buffering decision to dispatchCommand, called with the fixed values 1 and 8.
        dispatchCommand(m, 1, 8);
    }

    /**
     * 制作控制响应
     *
     * @param sequence
     * @param commandId
     * @param resultType
     */
    private void sendCommandResponse(int sequence, byte commandId, int resultType) {
        // Unlike the other builders here, this one uses the caller-supplied sequence through
        // newMessageOfTypeWithSequence instead of newMessageOfType.
        BaseResponse baseResponse = SystemUtil.newMessageOfTypeWithSequence(BaseResponse.class, sequence, (byte) 8, commandId);
        baseResponse.setResultType(resultType);
        baseResponse.setFailReason("");
        sendToClient(baseResponse);
    }

    /**
     * 发送关闭响应
     */
    private void sendClose(boolean isFromServer) {
        /** 发送主关闭命令 */
        CloseBaseResponse closeBaseResponse = SystemUtil.newMessageOfType(CloseBaseResponse.class, (byte) 8, (byte) 113);
        // Server-initiated closes are reported as type 2 and client-initiated ones as type 1, both
        // under command 113.
        int type = isFromServer ? 2 : 1;
        closeBaseResponse.setType(type);
        sendToClient(closeBaseResponse);
    }

    /**
     * 发送视频标识
     */
    private void sendVideoIdentify(byte commandType, String point) {
        // The command id comes from the caller instead of being fixed, and the point string is
        // stored as the video id.
        MediaIdentify mediaIdentify = SystemUtil.newMessageOfType(MediaIdentify.class, (byte) 8, commandType);
        mediaIdentify.setVideoId(point);
        sendToClient(mediaIdentify);
    }
}
