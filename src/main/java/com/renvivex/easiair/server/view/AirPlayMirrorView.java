/*
 * Holds the TextureView and SurfaceVideoDecoder for one mirrored screen, plus the AudioDecoder
 * that plays its sound. The decoder is created and started at construction against a 1x1 renderer,
 * so it is already running when frames arrive through onVideoReceive. The TextureView built by
 * createTextureView later supplies the SurfaceTexture and its size through the listener callbacks.
 * The current texture and size are remembered so refreshSurface can reattach them after stopAudio
 * detaches the decoder from the surface. Audio starts whenever the surface is attached, unless the
 * host module reports that it is playing.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.renvivex.easiair.server.decoder.AudioDecoder;
import com.renvivex.easiair.server.decoder.SurfaceVideoDecoder;
import com.renvivex.easiair.server.decoder.VideoDecoder;
import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.module.AirPlayModule;
import com.renvivex.easiair.server.module.VideoFramePool;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

public class AirPlayMirrorView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "AirPlayMirrorView";

    /**
     * Null until createTextureView runs, and again after destroy.
     */
    private TextureView textureView;

    /**
     * Last size reported by the TextureView, reused when refreshSurface reattaches the surface.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private SurfaceVideoDecoder mirrorDecoder;

    private AudioDecoder audioPlayer;
    private String deviceName;
    private AirPlayModule hostCallback;
    /**
     * Non-null only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed;
     * refreshSurface does nothing outside that span.
     */
    private SurfaceTexture surfaceTexture;

    public AirPlayMirrorView(Context context, AudioDecoder audioPlayer, VideoDecoder.FrameListener frameListener,
                             String deviceName, AirPlayModule hostCallback) {
        this.hostCallback = hostCallback;
        setupDecoder(context, frameListener);
        this.audioPlayer = audioPlayer;
        this.deviceName = deviceName;
    }

    public void createTextureView(Context context) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
    }

    private void setupDecoder(Context context, VideoDecoder.FrameListener frameListener) {
        mirrorDecoder = new SurfaceVideoDecoder();
        mirrorDecoder.setListener(frameListener);
        mirrorDecoder.setLogTag(deviceName);
        // Starts at 1x1; the real size comes later through setViewport when a surface or video
        // size arrives.
        mirrorDecoder.createRenderer(1, 1);
        mirrorDecoder.configure(1, 1);
        mirrorDecoder.start();
        mirrorDecoder.setBackgroundColor(context.getResources().getColor(R.color.black_33));
    }

    /**
     * Update surface
     * TextureView.SurfaceTextureListener
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.d(TAG, "onSurfaceTextureAvailable");
        surfaceWidth = width;
        surfaceHeight = height;
        surfaceTexture = surface;
        onSurfaceReady(surface, width, height);
    }

    /**
     * Shared by the first attach and by refreshSurface: gives the decoder the texture and size,
     * then starts audio.
     */
    private void onSurfaceReady(SurfaceTexture surface, int width, int height) {
        mirrorDecoder.setSurfaceTexture(surface);
        mirrorDecoder.setViewport(width, height);
        startAudio();
    }

    private void startAudio() {
        Logger.d(TAG, "onStartAudio");
        // While the host module reports it is playing, the mirror's audio is left off.
        if (hostCallback.isPlaying()) {
            Logger.d(TAG, "onStartAudio return");
        } else {
            audioPlayer.start();
        }
    }

    public void pauseAudio() {
        audioPlayer.pause();
    }

    /**
     * Only a false argument restarts audio here, and it still goes through the host check in
     * startAudio.
     */
    public void resumeAudio(boolean resumeNow) {
        Logger.d(TAG, "onResumeAudio: " + resumeNow);
        if (!resumeNow) {
            startAudio();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.d(TAG, "onSurfaceTextureSizeChanged width: " + width + " height: " + height);
        surfaceWidth = width;
        surfaceHeight = height;
        mirrorDecoder.setViewport(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.d(TAG, "onSurfaceTextureDestroyed");
        surfaceTexture = null;
        // Returning true tells the TextureView the SurfaceTexture may be released; clearing the
        // stored field keeps refreshSurface from reusing it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Push video
     */
    public void onVideoReceive(Frame frame) {
        if (mirrorDecoder != null) {
            mirrorDecoder.inputVideoData(frame);
        } else {
            Logger.f(TAG, "onVideoReceive: mViEMediaCodecDecoder is null");
            // With no decoder, the frame is handed back to the pool so it is not lost to reuse.
            VideoFramePool.recycle(frame);
        }
    }

    /**
     * Set decoder viewport size
     */
    public void setVideoSize(int width, int height) {
        mirrorDecoder.setViewport(width, height);
    }

    /**
     * Get textureview view
     */
    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * Destroy textureview
     */
    public void destroy() {
        // Releases the decoder but leaves the field set, and drops the view and audio references.
        stopDecoder();
        textureView = null;
        audioPlayer = null;
    }

    private void stopDecoder() {
        if (mirrorDecoder != null) {
            mirrorDecoder.release();
        }
    }

    public void stopAudio() {
        // Detaches the decoder from the surface as well as pausing audio; refreshSurface reverses
        // both while the texture is still alive.
        mirrorDecoder.setSurfaceTexture(null);
        audioPlayer.pause();
    }

    public void onPause() {
        stopAudio();
    }

    public void refreshSurface() {
        if (surfaceTexture != null) {
            onSurfaceReady(surfaceTexture, surfaceWidth, surfaceHeight);
        }
    }
}
