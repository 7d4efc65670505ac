/*
 * Response bean that adds to BaseResponse's result fields the receiver's screen width and height
 * and the port for the video stream.
 */
package com.renvivex.easiair.protocol.remotedesktop;

import com.renvivex.easiair.protocol.BaseResponse;

/**
 * Answer to a remote desktop request with the receiver's screen size and video port.
 */
public class RemoteDesktopResponse extends BaseResponse {

    private int screenWidth;
    private int screenHeight;
    /**
     * A plain int with no range check, so it holds whatever the responder set, including 0 if it
     * was never set.
     */
    private int videoPort;

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }
}
