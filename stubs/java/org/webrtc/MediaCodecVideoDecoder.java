// Stand-in for the old Google WebRTC Java API (org.webrtc.MediaCodecVideoDecoder): the hardware VP8 decoder prefixes.
package org.webrtc;

public class MediaCodecVideoDecoder {

    private static String[] supportedVp8HwCodecPrefixes = {"OMX.qcom.", "OMX.Nvidia.", "OMX.Exynos.", "OMX.Intel."};
}
