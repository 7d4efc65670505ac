/*
 * Read-only audio stream format: codec type from the TYPE_ constants, channel count, sample rate,
 * bits per sample and frame size. No Java code here assigns the fields, so they keep their zero
 * defaults unless set from outside.
 */
package com.evrebex.tv.airplay;

public class AirtunesDataFormat {
    public static final int TYPE_AAC_ELD = 0;
    public static final int TYPE_AAC_LC = 1;
    public static final int TYPE_ALAC = 2;
    public static final int TYPE_PCM = 3;
    /**
     * A type left at its default of 0 reads the same as TYPE_AAC_ELD.
     */
    private int type;

    public static final int CHANNEL_MONO = 1;
    public static final int CHANNEL_STEREO = 2;
    private int channel;

    private int sampleRate;
    private int bitsPerSample;
    private int frameSize;

    public int getType() {
        return type;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannel() {
        return channel;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }
}
