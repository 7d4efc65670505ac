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
        encodeUdp(ctx, (Envelope) msg, out);
    }

    /**
     * The envelope's key is the destination host and its code the port. A null envelope throws.
     * The serialized message goes into a newly allocated buffer wrapped in a DatagramPacket.
     */
    protected void encodeUdp(ChannelHandlerContext ctx, Envelope udpPackageInfo, List<Object> out) {
        if (udpPackageInfo == null) {
            throw new NullPointerException("udpPackageInfo is null");
        }
        Logger.info(TAG, " send ip:" + udpPackageInfo.getKey() + " Message: " + udpPackageInfo.getMessage().toString());
        ByteBuf buf = ctx.alloc().buffer();
        byte[] bytes = SWSTProtocolSdk.frameToBuffer(udpPackageInfo.getMessage());
        buf.writeBytes(bytes);
        InetSocketAddress sender = new InetSocketAddress(udpPackageInfo.getKey(), udpPackageInfo.getCode());
        DatagramPacket packet = new DatagramPacket(buf, sender);
        out.add(packet);
    }

}
