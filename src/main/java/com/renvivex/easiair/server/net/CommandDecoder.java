/*
 * Netty frame decoder for TCP command traffic. The length-field base class cuts whole frames from
 * the stream, and each frame's bytes go to SWSTProtocolSdk.bufferToFrame under a key made of "tcp"
 * and the channel's long id. The result is the Message array that CommandHandler.channelRead0
 * accepts.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.log.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class CommandDecoder extends LengthFieldBasedFrameDecoder {

    private static final String TAG = "CommandDecoder";

    /**
     * @param maxFrameLength      协议包的总长度为最大的长度
     * @param lengthFieldOffset   长度字段的偏移量：协议包第一个字节到长度字段起始位置的距离
     * @param lengthFieldLength   长度字段的长度：长度字段在协议包中占据的总字节数
     * @param lengthAdjustment    补偿值：协议包中长度字段的值加上该值得到协议包的总长度
     * @param initialBytesToStrip 跳过的字节数
     */
    public CommandDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        if (in == null) {
            Logger.warn(TAG, "decode ByteBuf is null");
            return null;
        }
        // Returns null until a whole frame is buffered, and in that case nothing is passed on.
        Object decoded = super.decode(ctx, in);
        Message[] messages = null;
        if (decoded != null) {
            ByteBuf frame = (ByteBuf) decoded;
            byte[] array = new byte[frame.readableBytes()];
            frame.readBytes(array);
            // The extracted frame belongs to this method, so it is released as soon as its bytes
            // are copied out.
            frame.release();
            // This key matches the one CommandHandler.channelInactive releases, so each
            // connection's parser state is freed when it disconnects.
            messages = SWSTProtocolSdk.bufferToFrame("tcp" + ctx.channel().id().asLongText(), array);
        }
        return messages;
    }


}
