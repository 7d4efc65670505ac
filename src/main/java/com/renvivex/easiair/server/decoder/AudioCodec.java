/*
 * Contract for audio decoders: decode fills the PCM buffer and returns its byte count.
 */
package com.renvivex.easiair.server.decoder;

public interface AudioCodec {
    int getOutputSize(int channels, int size);

    int decode(byte[] data, int size, byte[] pcmBuffer);

    void release();
}
