// Stand-in for the old Google WebRTC Java API (org.webrtc.RtpReceiver).
package org.webrtc;

public class RtpReceiver {
}
