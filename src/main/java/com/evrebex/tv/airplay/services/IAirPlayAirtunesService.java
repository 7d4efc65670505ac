/*
 * Callbacks for an audio stream: setup with its AirtunesDataFormat, teardown, and delivery of
 * timestamped packets, cover art, track metadata, progress and volume.
 */
package com.evrebex.tv.airplay.services;

import com.evrebex.tv.airplay.AirtunesDataFormat;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public interface IAirPlayAirtunesService {
    void setupAirtunesService(AirtunesDataFormat format);
    void tearDownAirtunesService();
    void handleAirtunesPacket(ByteBuffer buffer, long timestamp);
    void setCoverArt(ByteBuffer buffer);
    void setMetaData(String artist, String track, String album);
    void setProgress(int current, int total);
    void setVolume(float volume);
}
