/*
 * Outbound encoder that turns an Envelope into a DatagramPacket. The envelope's Message is
 * serialized by SWSTProtocolSdk.frameToBuffer, written into a buffer from the channel's allocator,
 * and addressed to the envelope's host and port.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.server.device.Envelope;
import com.renvivex.log.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.net.InetSocketAddress;
import java.util.List;

public class UdpEncoder extends MessageToMessageEncoder {

    private static final String TAG = "UdpEncoder";

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, List out) {
        // The cast is unchecked, so any message that is not an Envelope fails with a
        // ClassCastException.
        encodeUdp(ctx, (Envelope) msg, out);
    }

    /**
     * The envelope holds the destination host and port. A null envelope throws.
     * The serialized message goes into a newly allocated buffer wrapped in a DatagramPacket.
     */
    protected void encodeUdp(ChannelHandlerContext ctx, Envelope envelope, List<Object> out) {
        if (envelope == null) {
            throw new NullPointerException("udpPackageInfo is null");
        }
        // Every outbound message is logged at info level, whereas CommandEncoder logs
        // non-heartbeats at verbose.
        Logger.info(TAG, " send ip:" + envelope.getHost() + " Message: " + envelope.getMessage().toString());
        ByteBuf buf = ctx.alloc().buffer();
        byte[] bytes = SWSTProtocolSdk.frameToBuffer(envelope.getMessage());
        buf.writeBytes(bytes);
        // InetSocketAddress tries to resolve the host string, so a hostname rather than a literal
        // address is looked up here.
        InetSocketAddress recipient = new InetSocketAddress(envelope.getHost(), envelope.getPort());
        DatagramPacket packet = new DatagramPacket(buf, recipient);
        // The buffer is not released here; it goes on inside the packet to the next outbound
        // handler.
        out.add(packet);
    }

}
