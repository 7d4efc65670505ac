/*
 * Inbound datagram handler that parses each packet into Messages and sends all of them to
 * ControlledRemoteControlHandler, registered under the sender's host string. parseDatagram copies
 * the packet content and passes it to SWSTProtocolSdk.bufferToFrame under a key built from the
 * sender address. A null packet, null content or a null parse result means nothing is dispatched.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.subscriber.NamedSubscriber;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.server.handler.ControlledRemoteControlHandler;
import com.renvivex.log.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

public class UdpHandler extends SimpleChannelInboundHandler {

    private static final String TAG = "UdpHandler";

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        // The cast is unchecked, so this pipeline must deliver only DatagramPackets.
        handleDatagram(ctx, (DatagramPacket) msg);
    }

    protected void handleDatagram(ChannelHandlerContext ctx, DatagramPacket msg) {
        // getHostString returns the host as given, without a reverse lookup, and that string
        // becomes the subscriber key.
        String remoteIp = msg.sender().getHostString();
        Message[] messages = parseDatagram(msg);
        if (messages != null) {
            for (Message message : messages) {
                Logger.info(TAG, "receiver ip:" + remoteIp + ", message:" + message.toString());
                //分发器
                dispatchKeyed(ControlledRemoteControlHandler.class, remoteIp, ControlledRemoteControlHandler.ACTION_COMMAND, message);
            }
        }
    }

    protected Message[] parseDatagram(DatagramPacket datagramPacket) {
        if (datagramPacket == null) {
            Logger.warn(TAG, "decode datagramPacket is null");
            return null;
        }
        ByteBuf buf = datagramPacket.content();
        if (buf == null) {
            Logger.warn(TAG, "decode byteBuf is null");
            return null;
        }
        byte[] array = new byte[buf.readableBytes()];
        buf.readBytes(array);
        // Every sender is parsed under its own key, like the per-channel keys used for
        // TCP and in UdpDecoder.
        return SWSTProtocolSdk.bufferToFrame("udp:" + datagramPacket.sender(), array);
    }

    /**
     * Registers the class under the sender's host and addresses the event to that same key, so all
     * ports on one host reach the same subscriber.
     */
    private void dispatchKeyed(Class<? extends NamedSubscriber> claz, String value, String action, Message message) {
        EventBus.getInstance().registerModule(claz, value);
        EventBus.getInstance().dispatch(new Event(action, value), message);
    }

}
