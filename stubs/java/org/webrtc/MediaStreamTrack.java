// Stand-in for the old Google WebRTC Java API (org.webrtc.MediaStreamTrack): a remote track that can be muted.
package org.webrtc;

public class MediaStreamTrack {

    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
