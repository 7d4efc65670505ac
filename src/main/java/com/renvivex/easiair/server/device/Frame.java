/*
 * Reusable byte buffer for one chunk of data with a length and a timestamp; the backing array only
 * grows, so one Frame can be refilled many times.
 */
package com.renvivex.easiair.server.device;

public class Frame {
    private int length;
    private int timeStamp;
    private byte[] data;

    public int getLength() {
        return length;
    }

    /**
     * Must be called before copyFrom. The array grows only when too small: setLength(100) then
     * setLength(40) keeps the 100-byte array, and getData then returns more bytes than length.
     */
    public void setLength(int length) {
        this.length = length;
        if (data == null) {
            data = new byte[length];
        }
        if (data.length < length) {
            data = new byte[length];
        }
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public byte[] getData() {
        return data;
    }

    public void copyFrom(byte[] source) {
        // Copies exactly length bytes; a source shorter than length, or no prior setLength, makes
        // arraycopy throw.
        System.arraycopy(source, 0, data, 0, length);
    }

    @Override
    public String toString() {
        return "[timeStamp:" + timeStamp + ", length:" + length + "]";
    }
}
