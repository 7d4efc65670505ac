/*
 * Datagram decoder that copies each packet's bytes into an array and parses them with
 * SWSTProtocolSdk.bufferToFrame, keyed by the channel's long id. Each resulting Message is emitted
 * separately, and a null result emits nothing.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.Arrays;
import java.util.List;

public class UdpDecoder extends MessageToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, Object msg, List out) {
        decodeDatagram(ctx, (DatagramPacket) msg, out);
    }

    protected void decodeDatagram(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out) {

        ByteBuf buf = msg.content();
        byte[] array = new byte[buf.readableBytes()];
        buf.readBytes(array);
        // The key is the bare channel id, without CommandDecoder's "tcp" prefix, and every sender
        // on this channel shares it.
        Message[] messages = SWSTProtocolSdk.bufferToFrame(ctx.channel().id().asLongText(), array);
        if(messages != null) {
            out.addAll(Arrays.asList(messages));
        }
    }

}
