/*
 * Int codes 0 to 4 for player state, used by the audio and video status methods.
 */
package com.evrebex.tv.airplay.services;

@SuppressWarnings("unused")
public interface PlayerStatus {
    int PLAYER_STATUS_STOP = 0;
    int PLAYER_STATUS_PAUSE = 1;
    int PLAYER_STATUS_PLAY = 2;
    int PLAYER_STATUS_BUFFERING = 3;
    int PLAYER_STATUS_UNREADY = 4;
}
