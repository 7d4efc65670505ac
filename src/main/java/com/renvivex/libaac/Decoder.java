/*
 * Wraps a native decoder from the fdkaacdecoder library: the constructor obtains an int handle,
 * decodeFrame decodes input through it into a caller's output array, and release frees it.
 */
package com.renvivex.libaac;

public class Decoder {

    static {
        System.loadLibrary("fdkaacdecoder");
    }

    private int handle;

    public Decoder(int transportType) {
        handle = initDecoder(transportType);
    }

    public int setOption(int opt, int value) {
        return 0;
    }

    public int decodeFrame(byte[] data, int len, byte[] out) {
        // Locks on the class rather than the instance, so decode calls across all Decoder
        // instances run one at a time.
        synchronized (Decoder.class) {
            return decode(handle, data, len, out);
        }
    }

    private native int decode(int pHndl, byte[] input, int size, byte[] output);

    private native int initDecoder(int tt);

    private native void releaseDecoder(int pHandle);

    public void release() {
        releaseDecoder(handle);
    }
}
