/*
 * Wraps one MirrorConfig created together with the builder and forwards each setter straight to
 * it, returning the builder so settings chain in any order.
 */
package com.evrebex.tv.airplay.utils;

import com.evrebex.tv.airplay.beans.MirrorConfig;

/**
 * Chainable builder of the MirrorConfig a mirror service hands to the engine.
 */
public class MirrorConfigBuilder {
    /**
     * Created once per builder; every setter writes into this same instance.
     */
    private final MirrorConfig config = new MirrorConfig();

    public MirrorConfigBuilder setRotation(boolean rotation) {
        config.setRotation(rotation);
        return this;
    }

    public MirrorConfigBuilder setOverScanned(boolean overScanned) {
        config.setOverScanned(overScanned);
        return this;
    }

    public MirrorConfigBuilder setRefreshRate(byte refreshRate) {
        config.setRefreshRate(refreshRate);
        return this;
    }

    public MirrorConfigBuilder setVideoWidth(int videoWidth) {
        config.setVideoWidth(videoWidth);
        return this;
    }

    public MirrorConfigBuilder setVideoHeight(int videoHeight) {
        config.setVideoHeight(videoHeight);
        return this;
    }

    public MirrorConfigBuilder setVolume(float volume) {
        config.setVolume(volume);
        return this;
    }

    public MirrorConfig build() {
        // Returns this same instance on every call, not a copy, so setter calls after build()
        // still change a config already handed out.
        return config;
    }
}
