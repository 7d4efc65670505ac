/*
 * Builder that collects server options into a bit set plus an optional authorization strategy and
 * logger, all read back through the getters. Each option method ORs one bit into flag and returns
 * this, so calls chain. Bits are only added, never cleared. Only the first authorization strategy
 * takes effect.
 */
package com.evrebex.tv.airplay;

import android.support.annotation.NonNull;

public class FeatureModifier {
    private long flag;
    private IAuthorizationStrategy authorizationStrategy;
    private AirPlayLogger logger;

    public FeatureModifier() {
        this.flag = 0;
        this.authorizationStrategy = null;
        this.logger = null;
    }

    public FeatureModifier withAuthorizationStrategy(@NonNull IAuthorizationStrategy strategy) {
        // Later strategies are ignored: withAuthorizationStrategy(pin) then
        // withAuthorizationStrategy(password) leaves flag at 0x04 and keeps the PIN strategy.
        if (this.authorizationStrategy == null) {
            // A null strategy, or a null type(), throws NullPointerException here.
            switch (strategy.type()) {
                case PIN:
                    this.flag = this.flag | WITH_AUTH_PIN_CODE;
                    break;
                case FIRST_TIME_PIN:
                    this.flag = this.flag | WITH_AUTH_PIN_CODE_ON_FIRST_USE;
                    break;
                case PASSWORD:
                    this.flag = this.flag | WITH_AUTH_PASSWORD;
                    break;
            }
            this.authorizationStrategy = strategy;
        }
        return this;
    }

    /**
     * Unlike the strategy, each call replaces the logger, and null is accepted.
     */
    public FeatureModifier withLogger(AirPlayLogger logger) {
        this.logger = logger;
        return this;
    }

    public FeatureModifier withoutVideo() {
        this.flag = this.flag | WITHOUT_VIDEO;
        return this;
    }

    public FeatureModifier useOwnAacEldDecoder() {
        this.flag = this.flag | USE_OWN_AAC_ELD_DECODER;
        return this;
    }

    public FeatureModifier useOwnAacLcDecoder() {
        this.flag = this.flag | USE_OWN_AAC_LC_DECODER;
        return this;
    }

    public FeatureModifier useOwnAlacDecoder() {
        this.flag = this.flag | USE_OWN_ALAC_DECODER;
        return this;
    }

    /**
     * Each constant is a distinct bit, so options combine: withoutVideo().useOwnAlacDecoder()
     * gives 0x01 | 0x40 = 0x41.
     */
    private static final long WITHOUT_VIDEO = 0x01;
    private static final long WITH_AUTH_PASSWORD = 0x02;
    private static final long WITH_AUTH_PIN_CODE = 0x04;
    private static final long WITH_AUTH_PIN_CODE_ON_FIRST_USE = 0x08;

    private static final long USE_OWN_AAC_ELD_DECODER = 0x10;
    private static final long USE_OWN_AAC_LC_DECODER = 0x20;
    private static final long USE_OWN_ALAC_DECODER = 0x40;

    public long getFlag() {
        return this.flag;
    }

    public IAuthorizationStrategy getAuthorizationStrategy() {
        return this.authorizationStrategy;
    }

    public AirPlayLogger getLogger() {
        return this.logger;
    }
}
