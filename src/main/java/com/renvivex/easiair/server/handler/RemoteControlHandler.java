/*
 * Sends remote-control requests, stop commands and touch points to the peer at the ip held in
 * context, and passes each reply on to the bus. Requests and stops go out through sendToClient,
 * while touch points go over UDP in an Envelope addressed to that ip and a caller-given port.
 * Replies reach handleMessage, which reposts them as ACTION_CONTROL_RESPONSE built with this
 * handler's context.
 */
package com.renvivex.easiair.server.handler;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.easiair.server.device.Envelope;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.net2.UdpClient;
import com.renvivex.easiair.server.util.SystemUtil;

public class RemoteControlHandler extends BufferingModule {

    private static final String actionPrefix = RemoteControlHandler.class.getName() + '.';

    /**
     * 原始命令
     */
    public static final String ACTION_COMMAND = actionPrefix + "action_command";
    public static final String ACTION_CONTROL_REQUEST = actionPrefix + "action_control_request";
    public static final String ACTION_CONTROL_RESPONSE = actionPrefix + "action_control_response";
    public static final String ACTION_SEND_MOTION_EVENT = actionPrefix + "action_send_motion_event";
    public static final String ACTION_STOP_CONTROL = actionPrefix + "action_stop_control";

    /**
     * Subscribes to every constant except ACTION_CONTROL_RESPONSE, which this class posts in
     * handleMessage.
     */
    public RemoteControlHandler(EventBus bus, String ip) {
        super(bus, ip, ACTION_COMMAND,
                ACTION_CONTROL_REQUEST,
                ACTION_SEND_MOTION_EVENT,
                ACTION_STOP_CONTROL);
    }

    @Override
    public void handleMessage(Message message, BaseModule exist) {
        // Every message arriving here is cast to RemoteControlResponse.
        RemoteControlResponse response = (RemoteControlResponse) message;
        send2(new Event(ACTION_CONTROL_RESPONSE, context), response);
    }

    @Override
    public void onAction(Event event, Object... args) {
        if (matches(event, ACTION_COMMAND)) {
            handleCommand((Message) args[0]);
        } else if (matches(event, ACTION_CONTROL_REQUEST)) {
            sendControlRequest();
        } else if (matches(event, ACTION_SEND_MOTION_EVENT)) {
            // Arguments must be Byte, Integer, Float, Float, Integer in that order: command id,
            // UDP port, x, y and timestamp; a null timestamp throws NullPointerException when it
            // is unboxed into the int parameter.
            sendMotionEvent(((Byte) args[0]).byteValue(),
                    ((Integer) args[1]).intValue(),
                    ((Float) args[2]).floatValue(),
                    ((Float) args[3]).floatValue(),
                    (Integer) args[4]);
        } else if (matches(event, ACTION_STOP_CONTROL)) {
            sendStopControl();
        }
    }

    private void handleCommand(Message message) {
        // Passes ids 101 and 102 to dispatchCommand in BufferingModule.
        dispatchCommand(message, 101, 102);
    }

    private void sendStopControl() {
        // A bare message with sequence 0 and command 2, carrying no payload.
        Message message = SystemUtil.
                newMessageWithBase(0, (byte) 3, (byte) 2);
        sendToClient(message);
    }

    private void sendControlRequest() {
        RemoteControlRequest request = SystemUtil.newMessageOfTypeWithSequence(RemoteControlRequest.class,
                0, (byte) 3, (byte) 1);
        // Request type 0 goes to the default path on the controlled side, which treats only types
        // 2 and 3 specially.
        request.setRequestType(0);
        sendToClient(request);
    }

    /**
     * 发送Touch消息
     */
    private void sendMotionEvent(byte commandId, int port, float x, float y, int timestamp) {
        // Uses UdpClient rather than sendToClient, so the point reaches the same host on the port
        // passed by the caller; enable is always set to 1.
        Envelope envelope = new Envelope();
        envelope.setHost(context);
        envelope.setPort(port);
        UdpPoint udpPoint = SystemUtil.
                newMessageOfType(UdpPoint.class, (byte) 3, commandId);
        udpPoint.setEnable(1);
        udpPoint.setTimeStamp(timestamp);
        udpPoint.setX(x);
        udpPoint.setY(y);
        envelope.setMessage(udpPoint);
        UdpClient.getSingleton().send(envelope);
    }

}
