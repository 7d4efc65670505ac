/*
 * Video playback opened by filename at a start position, with seeking, duration, position, cache
 * percentage and a status held as int codes.
 */
package com.evrebex.tv.airplay.services;

@SuppressWarnings("unused")
public interface IAirPlayVideoService {
    boolean openVideo(String filename, float position);

    void closeVideo();

    void videoPlayerSeekTo(int position);

    int getVideoPlayerDuration();

    int getVideoPlayerPosition();

    int getVideoPlayerCachePercentage();

    /**
     * @return PlayerStatus
     */
    int getVideoPlayerStatus();

    /**
     * Takes the same int codes that getVideoPlayerStatus returns, defined in PlayerStatus.
     */
    void setVideoPlayerStatus(int status);
}
