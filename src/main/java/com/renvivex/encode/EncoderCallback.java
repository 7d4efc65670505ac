package com.renvivex.encode;

/**
 * Receives encoder output, codec config and errors from a capture.
 */
public interface EncoderCallback {
    /**
     * BaseCapture passes the byte count as the second argument.
     */
    void onOutput(byte[] output, int size);
    void onConfig(byte[] config, int size);
    void onError(int errCode, String reason);
}
