/*
 * Bean filled through its setters with an integer play position, an int initiative flag and the id
 * of the video the position belongs to.
 */
package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/**
 * Play position report of a media.
 */
public class MediaPlayTime extends Message {

    private int playTime;
    /**
     * An int flag rather than a boolean; its values come from the caller.
     */
    private int isInitiative;
    private String videoId;

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public void setIsInitiative(int isInitiative) {
        this.isInitiative = isInitiative;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
