package com.renvivex.dongle.inter;

import com.renvivex.dongle.api.jni.Dongle;

/**
 * Callbacks of {@link DongleListener} are invoked by {@link com.renvivex.dongle.api.jni.DongleManager}.
 */
public abstract class  DongleListener {

    /**
     * Empty bodies let subclasses override only the events they care about.
     */
    public void onDongleInserted(Dongle dongle) {
    }

    public void onDongleRemoved(Dongle dongle) {
    }

    public void onDonglePrepared(Dongle dongle) {
    }

    public void onErrorOccurred(Dongle dongle, int errorCode, String errorInfo) {

    }
}
