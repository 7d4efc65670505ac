// Stand-in for the old Google WebRTC Java API (org.webrtc.AudioTrack).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
