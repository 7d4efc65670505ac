// Stand-in for the old Google WebRTC Java API (org.webrtc.VideoRenderer): wraps the callbacks a track draws into.
package org.webrtc;

public class VideoRenderer {

    /** A decoded picture: its size and rotation (the pixel planes are not modelled). */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public static void renderFrameDone(I420Frame frame) {
    }
}
