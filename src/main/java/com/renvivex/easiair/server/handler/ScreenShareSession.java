/*
 * Carries screen sharing between one client and the server. Client requests enter handleMessage,
 * bus events enter send, and each outgoing reply is built with first byte 10 and a second byte per
 * reply kind before sendToClient. While buffering is on, a direct request from a sender that is
 * neither admin nor filtered is parked in DeviceManager until onAuthorized replays it to the popup
 * view's start-screen action. WebRTC negotiation results, SDP text and ICE candidates, arrive as
 * events and are converted into protocol messages for the client.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.protocol.webrtc.Candidate;
import com.renvivex.easiair.protocol.webrtc.Sdp;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.MainPopupView;
import com.renvivex.log.Logger;

import org.webrtc.IceCandidate;

public class ScreenShareSession extends BufferingModule {

    private static final String ACTION_PREFIX = ScreenShareSession.class.getName() + ".";
    public static final String ACTION_COMMAND = ACTION_PREFIX + "action_command";
    public static final String ACTION_START_RESPONSE = ACTION_PREFIX + "action_start_response";
    public static final String ACTION_RESPONSE_SDP = ACTION_PREFIX + "action_response_sdp";
    public static final String ACTION_RESPONSE_CANDIDATE = ACTION_PREFIX + "action_response_candidate";
    public static final String ACTION_STOP = ACTION_PREFIX + "action_stop";
    public static final String ACTION_STOP_FROM_SERVER = ACTION_PREFIX + "action_stop_from_server";
    public static final String ACTION_HIDE_LOADING_VIEW = ACTION_PREFIX + "action_hide_loading_view";
    public static final String ACTION_SCREEN_SIZE = ACTION_PREFIX + "action_screen_size";
    public static final String ACTION_AUTHORIZED = ACTION_PREFIX + "action_authorized";

    public ScreenShareSession(EventBus context, String from) {
        super(context, from, ACTION_COMMAND, ACTION_START_RESPONSE, ACTION_RESPONSE_SDP, ACTION_RESPONSE_CANDIDATE, ACTION_STOP_FROM_SERVER, ACTION_SCREEN_SIZE, ACTION_AUTHORIZED);
    }

    @Override
    public void send(Event action, Object... args) {
        // A null event or action string is ignored. Otherwise args are cast by position, so each
        // action's sender must pass the types its branch expects.
        if (action != null && action.getAction() != null) {
            if(matches(action, ACTION_COMMAND)) {
                handleCommand((Message) args[0]);
            } else if(matches(action, ACTION_START_RESPONSE)) {
                sendStartResult((Integer) args[0]);
            } else if(matches(action, ACTION_RESPONSE_SDP)){
                sendSdp((String) args[0]);
            } else if(matches(action, ACTION_RESPONSE_CANDIDATE)){
                sendCandidate((IceCandidate) args[0]);
            } else if(matches(action, ACTION_STOP_FROM_SERVER)){
                sendStopResult((boolean) args[0]);
            } else if(matches(action, ACTION_SCREEN_SIZE)){
                sendScreenSize((int) args[0], (int) args[1]);
            } else if(matches(action, ACTION_AUTHORIZED)){
                onAuthorized();
            }
        }
    }

    private void onAuthorized(){
        // Takes the request queued under byte 10, the first byte of this session's messages. It is
        // replayed with the flag true only when its display mode is 1. If none is queued,
        // tip 3 goes to MainSession.
        Message message = DeviceManager.getInstance().getDevice(context).findActiveMessage((byte) 10);
        if(null != message){
            sendTo(new Event(MainPopupView.START_SCREEN_ACTION), message, context,
                    message instanceof ScreenShareRequest && ((ScreenShareRequest) message).getDisplayMode() == 1);
        } else {
            sendTo(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 3, context, message);
        }
    }

    private void sendScreenSize(int width, int height) {
        WindowSize windowSize = SystemUtil.newMessageOfType(WindowSize.class, (byte)10, (byte)105);
        windowSize.setScreenWidth(width);
        windowSize.setScreenHeight(height);
        sendToClient(windowSize);
    }

    private void sendStopResult(boolean fromServer) {
        CloseBaseResponse closeBaseResponse = SystemUtil.newMessageOfType(CloseBaseResponse.class, (byte)10, (byte)102);
        // A stop result carries type 2 when the stop came from the server and 1 otherwise.
        closeBaseResponse.setType(fromServer? 2:1);
        sendToClient(closeBaseResponse);
    }

    private void sendCandidate(IceCandidate iceCandidate) {
        Logger.d(tag, "onResponseCandidate: " + iceCandidate);
        Candidate candidate = SystemUtil.newMessageOfType(Candidate.class, (byte)10, (byte)104);
        // The ICE candidate's sdpMLineIndex, sdpMid and sdp fields are copied one-to-one into the
        // protocol Candidate.
        candidate.setSdpMLineIndex(iceCandidate.sdpMLineIndex);
        candidate.setSdpMid(iceCandidate.sdpMid);
        candidate.setCandidate(iceCandidate.sdp);
        sendToClient(candidate);
    }

    private void sendSdp(String sdpText) {
        Logger.d(tag, "onResponseSDP: " + sdpText);
        Sdp sdp = SystemUtil.newMessageOfType(Sdp.class, (byte)10, (byte)103);
        // The answer is sent with SDP type 2 and the text unchanged.
        sdp.setType(2);
        sdp.setSdp(sdpText);
        sendToClient(sdp);
    }

    private void sendStartResult(int resultType) {
        Logger.d(tag, "onStartResponse: " + resultType);
        BaseResponse baseResponse = SystemUtil.newMessageOfType(BaseResponse.class, (byte)10, (byte)101);
        baseResponse.setResultType(resultType);
        // The fail reason is an empty string here, so only the result type tells the client the
        // outcome.
        baseResponse.setFailReason("");
        sendToClient(baseResponse);
    }

    @Override
    public void handleMessage(Message msg, BaseModule from) {
        // Every message reaching this handler is cast to ScreenShareRequest, so any other type
        // throws ClassCastException before buffering is checked.
        ScreenShareRequest request = (ScreenShareRequest) msg;
        // A request straight from the client, marked by from == null, is parked when the sender is
        // neither admin nor filtered, and started at once otherwise. The boolean passed on is true
        // only for display mode 1.
        if (bufferEnabled && from == null) {
            if (!isAdmin() && !isFiltered(msg)) {
                DeviceManager.getInstance().addDeviceMessage(context, msg);
            } else {
                DeviceManager.getInstance().addAuthorizedDeviceMessage(context, msg);
                sendTo(new Event(com.renvivex.easiair.server.view.MainPopupView.START_SCREEN_ACTION),
                        msg, context, request.getDisplayMode() == 1);
            }
        } else {
            // Requests forwarded by another module, and all requests while buffering is off, start
            // immediately without being recorded in DeviceManager.
            sendTo(new Event(com.renvivex.easiair.server.view.MainPopupView.START_SCREEN_ACTION),
                    msg, context, request.getDisplayMode() == 1);
        }
    }

    private void handleCommand(Message m) {
        dispatchCommand(m, 1, 2);
    }

}
