/*
 * Adapts the libaac Decoder to AudioCodec by forwarding each call to one Decoder built from the
 * given data type.
 */
package com.renvivex.easiair.server.decoder;

import com.renvivex.libaac.Decoder;

public class AacDecoder implements AudioCodec {

    private Decoder decoder;

    public AacDecoder(int dataType) {
        decoder = new Decoder(dataType);
    }

    @Override
    public int getOutputSize(int id, int opt) {
        return decoder.setOption(id, opt);
    }

    @Override
    public int decode(byte[] data, int size, byte[] pcm) {
        // Null buffers and sizes outside 1..data.length return 0, which callers treat as no
        // output, before the native decoder sees them.
        if (data == null || pcm == null || size <= 0 || size > data.length) {
            return 0;
        }
        return decoder.decodeFrame(data, size, pcm);
    }

    @Override
    public void release() {
        decoder.release();
    }
}
