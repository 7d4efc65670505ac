// Stand-in for the old Google WebRTC Java API (org.webrtc.PeerConnectionFactory): makes the loopback PeerConnection of this stand-in.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
    }

    private static Context applicationContext;
    private boolean disposed;

    public static void initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
        applicationContext = context;
    }

    public PeerConnectionFactory(Options options) {
        if (applicationContext == null) {
            throw new IllegalStateException("initializeAndroidGlobals must be called first");
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        if (disposed) {
            throw new IllegalStateException("factory disposed");
        }
        return new PeerConnection(rtcConfig, constraints, observer);
    }

    public void dispose() {
        disposed = true;
    }
}
