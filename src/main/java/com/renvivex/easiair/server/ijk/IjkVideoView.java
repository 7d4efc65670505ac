/*
 * Wraps one IMediaPlayer, built as an AndroidMediaPlayer, inside a FrameLayout that holds one
 * full-size SurfaceView. Two fields drive it: currentState follows what the player has reached
 * through its callbacks, while targetState records what the caller last asked for, so a start or
 * seek made during preparation is replayed from onPrepared. Both the surface callback and
 * openVideo attach the display, so either one may happen first. Listeners set by the caller are
 * called from private wrappers only after the view has updated its own state.
 */
package com.renvivex.easiair.server.ijk;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.renvivex.log.Logger;

import java.io.IOException;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video view over an ijk IMediaPlayer: plays a URI onto its own SurfaceView and keeps the player's
 * state, so start, pause and seek are only passed on once the player is prepared.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    /**
     * States in the order of a normal run; isInPlaybackState treats ERROR, IDLE and PREPARING as
     * not ready for calls on the player.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * currentState is what the player has reached; targetState is what the caller last asked for,
     * and onPrepared reads it to start playback requested early.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;

    private Uri uri;
    private IMediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    /**
     * Pending seek in milliseconds, kept while the player is not ready and applied in onPrepared;
     * 0 means none, so a seek to 0 is never deferred.
     */
    private int seekWhenPrepared;
    /**
     * Last percentage from the buffering callback, reset to 0 on every openVideo.
     */
    private int bufferPercentage;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnErrorListener onErrorListener;

    public IjkVideoView(Context context) {
        super(context);
        initSurface(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface(context);
    }

    /**
     * Both constructors call this, so the view holds one SurfaceView that fills it, centered.
     */
    private void initSurface(Context context) {
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(surfaceCallback);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Kept so that a player created later can attach in openVideo; a player that already
            // exists gets the display now.
            surfaceHolder = holder;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The player is detached so it holds no reference to the destroyed surface; the next
            // surfaceCreated attaches it again.
            surfaceHolder = null;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new URI drops any pending seek left from the previous one.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Replaces any current player. release(false) keeps targetState, so a start called before
     * setVideoURI still makes the new player play once prepared.
     */
    private void openVideo() {
        if (uri == null) {
            return;
        }
        release(false);
        mediaPlayer = new AndroidMediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        bufferPercentage = 0;
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // Without a surface yet, the display is left unset here and surfaceCreated sets it
            // later.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            // Preparation runs asynchronously; control comes back in preparedListener.
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException e) {
            Logger.error(TAG, "Unable to open content: " + uri, e);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // An open failure is routed through the same wrapper as player errors, with what 1 and
            // extra 0, so the caller's error listener hears of it like any other error.
            errorListener.onError(mediaPlayer, 1, 0);
        }
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The state is set before the caller's listener runs, so a start or seekTo made from
            // that listener goes straight to the player.
            currentState = STATE_PREPARED;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // A seek asked for during preparation is applied now; seekTo then clears the pending
            // value because the player is ready.
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            // Plays only if start was requested before preparation ended, for example setVideoURI
            // followed at once by start.
            if (targetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Setting targetState as well keeps an earlier request to play from being replayed;
            // start still works afterwards because COMPLETED counts as a playback state.
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Returns false when no caller listener is set, meaning the info was not handled.
            return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Logger.error(TAG, "Error: " + what + "," + extra);
            // Both states become ERROR, so calls on the player are skipped until openVideo builds
            // a new one.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Without a caller listener the error is reported as unhandled; otherwise the caller's
            // answer is passed back.
            return onErrorListener != null && onErrorListener.onError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    /**
     * Stops and frees the player and resets both states, forgetting a pending start as
     * release(true) does; does nothing if no player exists.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /**
     * Releases the player. With clearTargetState the view also forgets that it was asked to play.
     */
    public void release(boolean clearTargetState) {
        // Without a player a call does nothing, so a second call is a no-op.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    /**
     * targetState is recorded even when not ready, so a start during preparation takes effect in
     * onPrepared.
     */
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // Only a player that is actually playing is paused; targetState PAUSED also keeps
        // onPrepared from starting playback.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public int getDuration() {
        // -1 while no prepared player exists; the player's long is cast to int, which holds
        // milliseconds up to about 24.8 days.
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Example: seekTo(5000) while PREPARING stores 5000; onPrepared calls seekTo(5000) again,
     * which now reaches the player and resets the pending value to 0.
     */
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        // 0 while no player exists, otherwise the last percentage the player reported.
        return mediaPlayer != null ? bufferPercentage : 0;
    }

    /**
     * Ready means a player exists and is PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED.
     */
    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }
}
