/*
 * Handles the AirPlay side of one client connection on top of BufferingModule. Client requests
 * enter handleMessage, bus events enter send, and replies leave through sendToClient. While
 * buffering is on, a request from a sender that is neither admin nor filtered is parked in
 * DeviceManager with no reply. When ACTION_AUTHORIZED arrives, onAuthorized finds the parked
 * message under byte 5 and answers it. Answers coming back from the client are checked in
 * onMessageHandled to clear the device mode or report a rejection.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.airplay.AirplayState;
import com.renvivex.easiair.protocol.airplay.BonjourResponse;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.util.AirPlayHelper;
import com.renvivex.easiair.server.util.MasteringHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.MainPopupView;

public class AirplaySession extends BufferingModule {
    public static final String SERVICE_AIRPLAY = "__service_airplay__";
    public static final String SERVICE_AIRTUNES = "__service_airtunes__";

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    private static final String ACTION_PREFIX = AirplaySession.class.getName() + ".";
    public static final String ACTION_COMMAND = ACTION_PREFIX + "action_command";
    public static final String ACTION_AIRPLAY_END = ACTION_PREFIX + "action_airplay_end";
    public static final String ACTION_AIRPLAY_STATUS_RESPONSE = ACTION_PREFIX + "action_airplay_status_response";
    public static final String ACTION_MEDIA_CODEC_ERROR = ACTION_PREFIX + "action_media_codec_error";
    public static final String ACTION_CREATE_AIRPLAY_SERVICE = ACTION_PREFIX + "action_create_airplay_service";
    public static final String ACTION_AUTHORIZED = ACTION_PREFIX + "action_authorized";
    public static final String ACTION_REJECT_AUTHORIZE = ACTION_PREFIX + "action_reject_authorize";
    public static final String ACTION_CLIENT_REJECT_VIEW = ACTION_PREFIX + "action_client_reject_view";

    public AirplaySession(EventBus context, String from) {
        super(context, from, ACTION_COMMAND, ACTION_AIRPLAY_STATUS_RESPONSE, ACTION_CREATE_AIRPLAY_SERVICE, ACTION_AUTHORIZED, ACTION_REJECT_AUTHORIZE);
    }

    @Override
    public void handleMessage(Message msg, BaseModule from) {
        // from == null marks a request that came straight from the client rather than one
        // forwarded by another module, and only those can be held back.
        if (bufferEnabled && from == null) {
            // A non-admin, unfiltered request is only queued, and its Bonjour reply waits for
            // onAuthorized. An admin or filtered request is recorded as authorized and answered at
            // once with result type 1.
            if (!isAdmin() && !isFiltered(msg)) {
                DeviceManager.getInstance().addDeviceMessage(context, msg);
            } else {
                DeviceManager.getInstance().addAuthorizedDeviceMessage(context, msg);
                sendBonjourResponse(msg.getSequence(), 1);
            }
        } else {
            sendBonjourResponse(msg.getSequence(), 1);
        }
    }

    @Override
    public void send(Event action, Object... args) {
        // Each branch casts args by position, so senders must pass a Message for commands, two
        // Integers for status and for reject, and the value to forward as the first argument of
        // service creation.
        if(matches(action, ACTION_COMMAND)) {
            handleCommand((Message) args[0]);
        } else if(matches(action, ACTION_AIRPLAY_STATUS_RESPONSE)){
            sendStatus((Integer) args[0], (Integer) args[1]);
        } else if(matches(action, ACTION_CREATE_AIRPLAY_SERVICE)){
            sendTo(new Event(MainPopupView.START_SCREEN_ACTION), SystemUtil.newMessageWithBase(1, (byte) 5, (byte) 1), args[0], false);
        } else if(matches(action, ACTION_AUTHORIZED)){
            onAuthorized();
        } else if(matches(action, ACTION_REJECT_AUTHORIZE)){
            // A rejection uses the same Bonjour reply path, but the sequence and result type come
            // from the caller instead of the fixed 1 used for approval.
            sendBonjourResponse((Integer) args[0], (Integer) args[1]);
        }
    }

    private void onAuthorized(){
        // This looks up the request that handleMessage parked under byte 5, and the reply echoes
        // its sequence.
        Message message = DeviceManager.getInstance().getDevice(context).findActiveMessage((byte) 5);
        if(null != message){
            sendBonjourResponse(message.getSequence(), 1);
        } else {
            sendTo(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 3, context, message);
        }
    }

    private void sendStatus(int status, int type){
        AirplayState airplayState = SystemUtil.newMessageOfType(AirplayState.class, (byte)5, (byte)104);
        airplayState.setState(status);
        airplayState.setAdditionalInfo("");
        airplayState.setType(type);
        sendToClient(airplayState);
    }

    private void handleCommand(Message m) {
        dispatchCommand(m, 1, 2);
    }

    private void sendBonjourResponse(int sequence, int resultType) {
        BonjourResponse response = AirPlayHelper.getInstance().getBonjourResponse();
        response.setSequence(sequence);
        response.setResultType(resultType);
        sendToClient(response);
    }

    @Override
    protected void onMessageHandled(Message msg) {
        // Command id 5 is cast to BaseResponse, so a message with that id of any other class
        // throws ClassCastException.
        if (msg.getCommandId() == 5) {
            handleClientResult(msg);
        }

        // Command id 2 clears the device mode, but only while the device is still marked as
        // mirroring.
        if (msg.getCommandId() == 2 && DeviceManager.getInstance().getDevice(context).isMirroring()) {
            DeviceManager.getInstance().updateDeviceMode(context, false);
        }
    }

    private void handleClientResult(Message msg) {
        BaseResponse baseResponse = (BaseResponse) msg;
        // Result -102 clears the device mode. Result -106 tells listeners the client rejected the
        // view and, when an admin exists, reports the device with 5 and 8. Any other result type
        // changes nothing.
        if (baseResponse.getResultType() == -102) {
            DeviceManager.getInstance().updateDeviceMode(context, false);
        } else if (baseResponse.getResultType() == -106) {
            sendTo(new Event(ACTION_CLIENT_REJECT_VIEW), context, 5);
            if(DeviceManager.getInstance().hasAdmin()){
                MasteringHelper.getInstance().reportDeviceToAdmin(context, 5, 8);
            }
        }
    }

}
