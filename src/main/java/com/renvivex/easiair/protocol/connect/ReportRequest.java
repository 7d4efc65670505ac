package com.renvivex.easiair.protocol.connect;

/**
 * A device reported to the admin, with whether it is still connected.
 */
public class ReportRequest extends BaseGranted {

    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
