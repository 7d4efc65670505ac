package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.BaseResponse;

/**
 * Answer to a ScreenShareRequest with the ports for video and audio frames.
 */
public class ScreenShareResponse extends BaseResponse {

    private int videoPort;
    private int audioPort;

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public int getAudioPort() {
        return audioPort;
    }

    public void setAudioPort(int audioPort) {
        this.audioPort = audioPort;
    }
}
