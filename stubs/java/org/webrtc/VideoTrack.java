// Stand-in for the old Google WebRTC Java API (org.webrtc.VideoTrack): a remote video track and the renderers added to it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
