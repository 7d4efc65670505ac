/*
 * Outbound encoder that turns a Message into protocol bytes. It logs heartbeats (command type 0)
 * at info level and all other types at verbose, stamps the current time on the message, and writes
 * the output of SWSTProtocolSdk.frameToBuffer to the buffer.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class CommandEncoder extends MessageToByteEncoder{

    private static final String TAG = "CommandEncoder";

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        // The cast is unchecked, so any other outbound type fails with a ClassCastException.
        encodeMessage(ctx, (Message) msg, out);
    }
    protected void encodeMessage(ChannelHandlerContext ctx, Message message, ByteBuf out) {
        if (message == null) {
            Logger.warn(TAG, "encode package is null");
            throw new NullPointerException("package is null");
        }
        String remoteIp = SystemUtil.getRemoteIp(ctx.channel());
        if (message.getCommandType() == 0) {
            Logger.info(TAG, "send ip:" + remoteIp + ", message:" + message.toString());
        } else {
            Logger.verbose(TAG, "send ip:" + remoteIp + ", message:" + message.toString());
        }
        // The stamp changes the message object itself, so sending the same instance again gives it
        // a new timestamp.
        message.setTimestamp(System.currentTimeMillis());
        byte[] bytes = SWSTProtocolSdk.frameToBuffer(message);
        out.writeBytes(bytes);
    }

}
