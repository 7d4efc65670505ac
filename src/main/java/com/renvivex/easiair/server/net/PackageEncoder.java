/*
 * Outbound encoder that writes a Frame as a 4-byte length, a 4-byte timestamp and then that many
 * payload bytes, returning the frame to VideoFramePool once written.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.easiair.server.module.VideoFramePool;
import com.renvivex.log.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class PackageEncoder extends MessageToByteEncoder {

    private static final String TAG = PackageEncoder.class.getSimpleName();
    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        encodePackage(ctx, (com.renvivex.easiair.server.device.Frame) msg, out);
    }
    protected void encodePackage(ChannelHandlerContext ctx, com.renvivex.easiair.server.device.Frame msg, ByteBuf out) {
        if (msg == null) {
            Logger.warn(TAG, "encode package is null");
            throw new NullPointerException("package is null");
        }
        // This header layout matches what PackageFrameDecoder reads; for example, a 300-byte
        // payload becomes 308 bytes on the wire.
        out.writeInt(msg.getLength());
        out.writeInt(msg.getTimeStamp());
        // Only the first getLength bytes are written, because the data array may be larger than
        // the payload.
        out.writeBytes(msg.getData(), 0, msg.getLength());
        // Recycled after writing so PackageFrameDecoder can reuse this frame for packageType 100.
        VideoFramePool.recycle(msg);
    }

}
