// Stand-in for the old Google WebRTC Java API (org.webrtc.VideoTrack): hands its frames to the renderers added.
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

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    void deliver(VideoRenderer.I420Frame frame) {
        if (enabled()) {
            for (VideoRenderer renderer : renderers) {
                renderer.callbacks.renderFrame(frame);
            }
        }
    }
}
