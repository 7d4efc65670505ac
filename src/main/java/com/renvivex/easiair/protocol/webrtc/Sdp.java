/*
 * Bean holding an int type code and the raw SDP text, which ScreenShareModule wraps in a WebRTC
 * SessionDescription as an offer.
 */
package com.renvivex.easiair.protocol.webrtc;

import com.renvivex.easiair.protocol.Message;

/**
 * A WebRTC session description (the receiver answers with type 2).
 */
public class Sdp extends Message {

    /**
     * An int code rather than the WebRTC enum; ScreenShareModule ignores it when reading an offer.
     */
    private int type;
    private String sdp;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }
}
