/*
 * Bean holding the three parts of an ICE candidate, which ScreenShareModule passes to
 * org.webrtc.IceCandidate: media line index, media id and candidate text.
 */
package com.renvivex.easiair.protocol.webrtc;

import com.renvivex.easiair.protocol.Message;

/**
 * A WebRTC ICE candidate.
 */
public class Candidate extends Message {

    /**
     * Zero-based index of the m= line in the SDP that this candidate belongs to.
     */
    private int sdpMLineIndex;
    private String sdpMid;
    private String candidate;

    public int getSdpMLineIndex() {
        return sdpMLineIndex;
    }

    public void setSdpMLineIndex(int sdpMLineIndex) {
        this.sdpMLineIndex = sdpMLineIndex;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    public void setSdpMid(String sdpMid) {
        this.sdpMid = sdpMid;
    }

    public String getCandidate() {
        return candidate;
    }

    public void setCandidate(String candidate) {
        this.candidate = candidate;
    }
}
