/*
 * Netty decoder for the binary frame stream. The length-field base class cuts whole frames, and
 * each one is parsed as a 4-byte payload length, a 4-byte timestamp and the payload, which is
 * copied into a pooled Frame. packageType, set at construction, decides which pool supplies the
 * Frame. A frame with a short header or an impossible length is released and dropped.
 */
package com.renvivex.easiair.server.net;

import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.module.PayloadPool;
import com.renvivex.easiair.server.module.VideoFramePool;
import com.renvivex.log.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class PackageFrameDecoder extends LengthFieldBasedFrameDecoder {

    private static final String TAG = PackageFrameDecoder.class.getSimpleName();

    /**
     * Fixed for the life of this decoder, so one pipeline always draws from the same pool.
     */
    private int packageType;

    /**
     * @param maxFrameLength      协议包的总长度为最大的长度
     * @param lengthFieldOffset   长度字段的偏移量：协议包第一个字节到长度字段起始位置的距离
     * @param lengthFieldLength   长度字段的长度：长度字段在协议包中占据的总字节数
     * @param lengthAdjustment    补偿值：协议包中长度字段的值加上该值得到协议包的总长度
     * @param initialBytesToStrip 跳过的字节数
     */
    public PackageFrameDecoder(int packageType, int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
        this.packageType = packageType;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        Frame frame = null;
        if (in == null) {
            Logger.warn(TAG, "decode ByteBuf is null");
            return frame;
        }
        Object decoded = super.decode(ctx, in);
        if (decoded != null) {
            ByteBuf decodedBuf = (ByteBuf) decoded;
            // Fewer than 8 readable bytes cannot hold both header ints, so the frame is released
            // and nothing is emitted.
            if (decodedBuf.readableBytes() < 8) {
                Logger.warn(TAG, "decode frame header is incomplete");
                decodedBuf.release();
                return null;
            }
            int length = decodedBuf.readInt();
            int timeStamp = decodedBuf.readInt();
            // Rejects negative lengths and lengths longer than the bytes left after the header.
            // For example, a 108-byte frame leaves 100 bytes, so a length of 100 passes and 101 is
            // dropped; any bytes past length are ignored.
            if (length < 0 || length > decodedBuf.readableBytes()) {
                Logger.warn(TAG, "decode frame length is invalid: " + length);
                decodedBuf.release();
                return null;
            }
            // packageType 100 takes a Frame from VideoFramePool, where PackageEncoder recycles them;
            // other types take one from PayloadPool.
            if (packageType == 100) {
                frame = VideoFramePool.obtain();
            } else {
                frame = PayloadPool.obtain();
            }
            // setLength grows the frame's buffer when the payload is larger.
            frame.setLength(length);
            frame.setTimeStamp(timeStamp);
            decodedBuf.readBytes(frame.getData(), 0, length);
            // Released only after the payload is copied out, on every path that obtained a frame.
            decodedBuf.release();
        }
        // Null means nothing is emitted, either because no whole frame is buffered yet or because
        // it was rejected.
        return frame;
    }

}
