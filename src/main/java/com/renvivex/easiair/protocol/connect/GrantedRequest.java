package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * Tells a sender whether it is admin, with the device list when it is.
 */
public class GrantedRequest extends Message {

    private boolean granted;
    private BaseGranted[] devices;

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    public BaseGranted[] getDevices() {
        return devices;
    }

    public void setDevices(BaseGranted[] devices) {
        this.devices = devices;
    }
}
