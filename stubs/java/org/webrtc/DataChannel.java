// Stand-in for the old Google WebRTC Java API (org.webrtc.DataChannel).
package org.webrtc;

public class DataChannel {

    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
