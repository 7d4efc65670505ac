/*
 * Single-field bean for a seek position given as a fraction of the whole media.
 */
package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/**
 * Seek position, 0..1.
 */
public class MediaProgress extends Message {

    /**
     * Stored exactly as set, without clamping.
     */
    private double progress;

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
