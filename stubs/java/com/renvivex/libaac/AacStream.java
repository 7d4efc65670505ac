// Stand-in part of the native "fdkaacdecoder" library: AAC decoding through the platform's MediaCodec, called from stubs/native/fdkaacdecoder.c.
package com.renvivex.libaac;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One decoder per handle. Transport type 2 is AAC-LC, raw or ADTS (the ADTS header gives the
 * configuration; raw frames are taken as 44.1 kHz stereo); 39 is AAC-ELD raw access units
 * (44.1 kHz stereo, 480 samples a frame). Output is 16-bit interleaved PCM.
 */
final class AacStream {

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    private static final byte[] ELD_CONFIG = {(byte) 0xF8, (byte) 0xE8, 0x50, 0x00};
    private static final byte[] LC_CONFIG = {0x12, 0x10};
    private static final long TIMEOUT_US = 10000;

    private static final Map<Integer, AacStream> STREAMS = new HashMap<>();
    private static int nextHandle = 1;

    private final int type;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    private AacStream(int type) {
        this.type = type;
    }

    static synchronized int open(int type) {
        int handle = nextHandle++;
        STREAMS.put(handle, new AacStream(type));
        return handle;
    }

    static int decode(int handle, byte[] input, int size, byte[] output) {
        AacStream stream;
        synchronized (AacStream.class) {
            stream = STREAMS.get(handle);
        }
        return stream == null ? -1 : stream.decode(input, size, output);
    }

    static void close(int handle) {
        AacStream stream;
        synchronized (AacStream.class) {
            stream = STREAMS.remove(handle);
        }
        if (stream != null && stream.codec != null) {
            stream.codec.stop();
            stream.codec.release();
        }
    }

    private static boolean isAdts(byte[] data, int size) {
        return size > 7 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xF0) == 0xF0;
    }

    private int decode(byte[] input, int size, byte[] output) {
        int offset = 0;
        boolean adts = type != 39 && isAdts(input, size);
        if (adts) {
            offset = (input[1] & 0x01) == 1 ? 7 : 9;
        }
        if (codec == null) {
            codec = createCodec(adts ? input : null);
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            buffer.put(input, offset, size - offset);
            codec.queueInputBuffer(index, 0, size - offset, 0, 0);
        }
        int written = 0;
        while (written < output.length) {
            int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out < 0) {
                if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                }
                continue;
            }
            int length = Math.min(info.size, output.length - written);
            ByteBuffer buffer = codec.getOutputBuffer(out);
            buffer.position(info.offset);
            buffer.get(output, written, length);
            written += length;
            codec.releaseOutputBuffer(out, false);
        }
        return written;
    }

    private MediaCodec createCodec(byte[] adtsHeader) {
        byte[] config;
        int sampleRate = 44100;
        int channels = 2;
        if (type == 39) {
            config = ELD_CONFIG;
        } else if (adtsHeader != null) {
            int profile = ((adtsHeader[2] >> 6) & 0x03) + 1;
            int rateIndex = (adtsHeader[2] >> 2) & 0x0F;
            channels = ((adtsHeader[2] & 0x01) << 2) | ((adtsHeader[3] >> 6) & 0x03);
            sampleRate = SAMPLE_RATES[rateIndex];
            int asc = (profile << 11) | (rateIndex << 7) | (channels << 3);
            config = new byte[]{(byte) (asc >> 8), (byte) asc};
        } else {
            config = LC_CONFIG;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
        MediaCodec decoder;
        try {
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            throw new IllegalStateException("no AAC decoder", e);
        }
        decoder.configure(format, null, null, 0);
        decoder.start();
        return decoder;
    }
}
