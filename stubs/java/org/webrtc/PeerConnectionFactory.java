// Stand-in for the old Google WebRTC Java API (org.webrtc.PeerConnectionFactory): makes the loopback PeerConnection of this stand-in.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    public static class Options {
    }

    private static Context applicationContext;

    public static void initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
        applicationContext = context;
    }

    public PeerConnectionFactory(Options options) {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, constraints, observer);
    }

    public void dispose() {
    }
}
