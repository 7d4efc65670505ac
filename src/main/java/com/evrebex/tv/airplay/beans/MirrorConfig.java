package com.evrebex.tv.airplay.beans;

/**
 * Mutable per-session mirroring settings, as returned by IAirPlayMirrorService.getMirrorConfig.
 * Every field starts at zero or false until its setter runs, and no setter checks ranges.
 */
public class MirrorConfig {
    /**
     * A byte holds only -128 to 127, so a rate such as 200 must be cast and is stored as 200 - 256
     * = -56.
     */
    private byte refreshRate;
    private boolean rotation;
    private boolean overScanned;
    /**
     * Any float is accepted; no range is enforced.
     */
    private float volume;
    private int videoWidth;
    private int videoHeight;
    private int maxFPS;

    public boolean isRotation() {
        return rotation;
    }

    public void setRotation(boolean rotation) {
        this.rotation = rotation;
    }

    public boolean isOverScanned() {
        return overScanned;
    }

    public void setOverScanned(boolean overScanned) {
        this.overScanned = overScanned;
    }

    public byte getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(byte refreshRate) {
        this.refreshRate = refreshRate;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int getMaxFPS() {
        return maxFPS;
    }

    public void setMaxFPS(int maxFPS) {
        this.maxFPS = maxFPS;
    }
}
