/*
 * An AudioCodec that copies input bytes unchanged into the PCM buffer, so payloads must already be
 * PCM.
 */
package com.renvivex.easiair.server.decoder;

public class PassthroughCodec implements AudioCodec {

    @Override
    public int getOutputSize(int channels, int size) {
        return 0;
    }

    @Override
    public int decode(byte[] data, int size, byte[] pcmBuffer) {
        // Copies the smallest of the three lengths, e.g. size 12000 into a 10000-byte buffer
        // copies 10000.
        int len = Math.min(size, Math.min(data.length, pcmBuffer.length));
        if (len <= 0) {
            return 0;
        }
        System.arraycopy(data, 0, pcmBuffer, 0, len);
        return len;
    }

    @Override
    public void release() {
    }
}
