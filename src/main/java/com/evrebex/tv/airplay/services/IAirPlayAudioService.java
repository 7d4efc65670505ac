/*
 * Audio playback opened by URL at a start position, with seeking, duration, position, cache
 * percentage and a status held as int codes.
 */
package com.evrebex.tv.airplay.services;

@SuppressWarnings("unused")
public interface IAirPlayAudioService {
    boolean openAudio(String url, float position);

    void closeAudio();

    void audioPlayerSeekTo(int position);

    int getAudioPlayerDuration();

    int getAudioPlayerPosition();

    int getAudioPlayerCachePercentage();

    /**
     * @return PlayerStatus
     */
    int getAudioPlayerStatus();

    /**
     * Takes the same int codes that getAudioPlayerStatus returns, defined in PlayerStatus.
     */
    void setAudioPlayerStatus(int status);
}
