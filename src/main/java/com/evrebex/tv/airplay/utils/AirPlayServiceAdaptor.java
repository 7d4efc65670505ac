/*
 * Routes every IAirPlayService call to one of five sub-service references (mirror, airtunes,
 * video, audio and photo), each set, replaced or left null on its own. Each method tests its own
 * field at the moment of the call. A sub-service set later still receives the calls that follow,
 * and one set back to null stops receiving them. The adaptor holds no other state and imposes no
 * call order of its own, so setup-before-packet ordering is left to the callers and the
 * sub-services.
 */
package com.evrebex.tv.airplay.utils;

import com.evrebex.tv.airplay.AirtunesDataFormat;
import com.evrebex.tv.airplay.beans.MirrorConfig;
import com.evrebex.tv.airplay.services.IAirPlayAirtunesService;
import com.evrebex.tv.airplay.services.IAirPlayAudioService;
import com.evrebex.tv.airplay.services.IAirPlayMirrorService;
import com.evrebex.tv.airplay.services.IAirPlayPhotoService;
import com.evrebex.tv.airplay.services.IAirPlayService;
import com.evrebex.tv.airplay.services.IAirPlayVideoService;
import com.evrebex.tv.airplay.services.PlayerStatus;

import java.nio.ByteBuffer;

/**
 * One IAirPlayService made of separately set sub-services. A call whose sub-service is not set
 * does nothing and answers false, 0, null or PLAYER_STATUS_UNREADY.
 */
public class AirPlayServiceAdaptor implements IAirPlayService {
    /**
     * Null until the matching setter runs; each call below tests its field before using it.
     */
    private IAirPlayMirrorService mirrorService;
    private IAirPlayAirtunesService airtunesService;
    private IAirPlayVideoService videoService;
    private IAirPlayAudioService audioService;
    private IAirPlayPhotoService photoService;

    /**
     * Setters replace the reference outright; passing null turns that group of calls back into
     * no-ops.
     */
    public void setMirrorService(IAirPlayMirrorService mirrorService) {
        this.mirrorService = mirrorService;
    }

    public void setAirtunesService(IAirPlayAirtunesService airtunesService) {
        this.airtunesService = airtunesService;
    }

    public void setVideoService(IAirPlayVideoService videoService) {
        this.videoService = videoService;
    }

    public void setAudioService(IAirPlayAudioService audioService) {
        this.audioService = audioService;
    }

    public void setPhotoService(IAirPlayPhotoService photoService) {
        this.photoService = photoService;
    }

    // mirror
    @Override
    public void setupMirrorService() {
        // With no mirror service, setup is skipped, and later codec, packet, aspect and teardown
        // calls are skipped too.
        if (mirrorService != null) mirrorService.setupMirrorService();
    }

    @Override
    public void handleCodec(ByteBuffer codecSps, ByteBuffer codecPps) {
        if (mirrorService != null) mirrorService.handleCodec(codecSps, codecPps);
    }

    @Override
    public void handleMirrorPacket(ByteBuffer data, long pts) {
        // Packets pass straight through with their pts unchanged and are not buffered here, so one
        // that arrives while no mirror service is set is lost.
        if (mirrorService != null) mirrorService.handleMirrorPacket(data, pts);
    }

    @Override
    public MirrorConfig getMirrorConfig(String sessionId) {
        // Without a mirror service the caller gets null rather than a default config, so callers
        // must handle a missing MirrorConfig.
        return mirrorService != null ? mirrorService.getMirrorConfig(sessionId) : null;
    }

    @Override
    public void updateAspectRatio(int width, int height) {
        if (mirrorService != null) mirrorService.updateAspectRatio(width, height);
    }

    @Override
    public void teardownMirrorService() {
        if (mirrorService != null) mirrorService.teardownMirrorService();
    }

    // airtunes
    @Override
    public void setupAirtunesService(AirtunesDataFormat format) {
        // The format is passed on as given; with no airtunes service, the packets, cover art,
        // metadata, progress and volume that follow are dropped as well.
        if (airtunesService != null) airtunesService.setupAirtunesService(format);
    }

    @Override
    public void tearDownAirtunesService() {
        if (airtunesService != null) airtunesService.tearDownAirtunesService();
    }

    @Override
    public void handleAirtunesPacket(ByteBuffer buffer, long timestamp) {
        if (airtunesService != null) airtunesService.handleAirtunesPacket(buffer, timestamp);
    }

    @Override
    public void setCoverArt(ByteBuffer buffer) {
        if (airtunesService != null) airtunesService.setCoverArt(buffer);
    }

    @Override
    public void setMetaData(String artist, String track, String album) {
        if (airtunesService != null) airtunesService.setMetaData(artist, track, album);
    }

    @Override
    public void setProgress(int current, int total) {
        if (airtunesService != null) airtunesService.setProgress(current, total);
    }

    @Override
    public void setVolume(float volume) {
        if (airtunesService != null) airtunesService.setVolume(volume);
    }

    // video
    @Override
    public boolean openVideo(String filename, float position) {
        // The && short-circuits, so with no video service nothing is opened and false is returned,
        // the same result as a failed open.
        return videoService != null && videoService.openVideo(filename, position);
    }

    @Override
    public void closeVideo() {
        if (videoService != null) videoService.closeVideo();
    }

    @Override
    public void videoPlayerSeekTo(int position) {
        if (videoService != null) videoService.videoPlayerSeekTo(position);
    }

    @Override
    public int getVideoPlayerDuration() {
        // Duration, position and cache percentage all fall back to 0 with no video service, so a
        // poller sees an empty player.
        return videoService != null ? videoService.getVideoPlayerDuration() : 0;
    }

    @Override
    public int getVideoPlayerPosition() {
        return videoService != null ? videoService.getVideoPlayerPosition() : 0;
    }

    @Override
    public int getVideoPlayerCachePercentage() {
        return videoService != null ? videoService.getVideoPlayerCachePercentage() : 0;
    }

    @Override
    public int getVideoPlayerStatus() {
        // Status falls back to PLAYER_STATUS_UNREADY rather than 0, so an absent service reads as
        // not ready.
        return videoService != null ? videoService.getVideoPlayerStatus() : PlayerStatus.PLAYER_STATUS_UNREADY;
    }

    @Override
    public void setVideoPlayerStatus(int status) {
        if (videoService != null) videoService.setVideoPlayerStatus(status);
    }

    // audio
    @Override
    public boolean openAudio(String url, float position) {
        // Same short-circuit as openVideo: with no audio service the URL is not opened and false
        // is returned.
        return audioService != null && audioService.openAudio(url, position);
    }

    @Override
    public void closeAudio() {
        if (audioService != null) audioService.closeAudio();
    }

    @Override
    public void audioPlayerSeekTo(int position) {
        if (audioService != null) audioService.audioPlayerSeekTo(position);
    }

    @Override
    public int getAudioPlayerDuration() {
        // Audio duration, position and cache percentage fall back to 0, matching the video
        // getters.
        return audioService != null ? audioService.getAudioPlayerDuration() : 0;
    }

    @Override
    public int getAudioPlayerPosition() {
        return audioService != null ? audioService.getAudioPlayerPosition() : 0;
    }

    @Override
    public int getAudioPlayerCachePercentage() {
        return audioService != null ? audioService.getAudioPlayerCachePercentage() : 0;
    }

    @Override
    public int getAudioPlayerStatus() {
        // As with video, an absent audio service reports PLAYER_STATUS_UNREADY.
        return audioService != null ? audioService.getAudioPlayerStatus() : PlayerStatus.PLAYER_STATUS_UNREADY;
    }

    @Override
    public void setAudioPlayerStatus(int status) {
        if (audioService != null) audioService.setAudioPlayerStatus(status);
    }

    // photo
    @Override
    public void openPhoto(ByteBuffer jpeg) {
        // The JPEG buffer is handed over unchanged; with no photo service the image is dropped.
        if (photoService != null) photoService.openPhoto(jpeg);
    }

    @Override
    public void teardownPhotoService() {
        if (photoService != null) photoService.teardownPhotoService();
    }
}
