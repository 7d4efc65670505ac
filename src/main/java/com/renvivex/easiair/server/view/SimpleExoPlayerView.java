/*
 * Creates one SurfaceView that fills this frame and is centred in it, and attaches it to whichever
 * SimpleExoPlayer is passed to setPlayer so the player renders its video into that surface.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * 视频播放的画面。The player draws onto a centred SurfaceView; MediaModule drives playback with its
 * own bars, so no controller is shown while useController is false.
 */
public class SimpleExoPlayerView extends FrameLayout {

    private final SurfaceView surfaceView;
    private boolean useController = true;

    public SimpleExoPlayerView(Context context) {
        // Each constructor chains to the three-argument one, so the surface exists however the
        // view is created, whether from code or from layout inflation.
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setPlayer(SimpleExoPlayer player) {
        // The surface made in the constructor goes to the player; a null player throws
        // NullPointerException here.
        player.setVideoSurfaceView(surfaceView);
    }
}
