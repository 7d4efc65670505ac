// Stand-in for ExoPlayer 2 (r2.2, not served): the player, handing playback on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * States follow ExoPlayer: prepare and seek report buffering, the platform player's prepared and
 * seek-complete report ready, its completion reports ended, its error reports the error and idle.
 * Callbacks come on the looper of the thread that built the player.
 */
public class SimpleExoPlayer implements ExoPlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
        SurfaceHolder.Callback {

    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    private int bufferedPercent;
    /** As ExoPlayer does, the position reads as the seek target until the seek completes. */
    private long seekPositionMs = TIME_UNSET;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        if (mediaPlayer != null && surfaceHolder.getSurface() != null
                && surfaceHolder.getSurface().isValid()) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void addListener(EventListener listener) {
        // Listeners here only ever get onPlayerStateChanged and onPlayerError; unlike ExoPlayer,
        // nothing calls onTimelineChanged, onTracksChanged, onLoadingChanged or
        // onPositionDiscontinuity.
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        releasePlayer();
        // Only ExtractorMediaSource is accepted: any other MediaSource throws ClassCastException
        // here, after the previous player has already been released, where ExoPlayer would play
        // it.
        ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        Map<String, String> headers = new HashMap<>();
        if (source.getDataSourceFactory() instanceof DefaultDataSourceFactory) {
            headers.put("User-Agent", ((DefaultDataSourceFactory) source.getDataSourceFactory()).getUserAgent());
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        if (surfaceHolder != null && surfaceHolder.getSurface() != null
                && surfaceHolder.getSurface().isValid()) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
        setState(STATE_BUFFERING);
        try {
            mediaPlayer.setDataSource(context, source.getUri(), headers);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new ExoPlaybackException("source error: " + e));
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        notifyState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        // Seeks made before preparation finishes are dropped, whereas ExoPlayer keeps the
        // requested position.
        if (!prepared) {
            return;
        }
        setState(STATE_BUFFERING);
        seekPositionMs = positionMs;
        // MediaPlayer takes an int, so positions above Integer.MAX_VALUE ms (about 24.8 days)
        // wrap, unlike ExoPlayer's long seek.
        mediaPlayer.seekTo((int) positionMs);
    }

    @Override
    public void stop() {
        releasePlayer();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        releasePlayer();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
            surfaceHolder = null;
        }
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    @Override
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        if (seekPositionMs != TIME_UNSET) {
            return seekPositionMs;
        }
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getBufferedPosition() {
        // Estimated from MediaPlayer's buffering percentage rather than from loaded data as in
        // ExoPlayer: a 200000 ms file at 30% gives 60000 ms.
        return prepared ? (long) mediaPlayer.getDuration() * bufferedPercent / 100 : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenReady) {
            mp.start();
        }
        setState(STATE_READY);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        seekPositionMs = TIME_UNSET;
        if (playWhenReady && !mp.isPlaying()) {
            mp.start();
        }
        setState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new ExoPlaybackException("media player error what=" + what + " extra=" + extra));
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercent = percent;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    private void fail(ExoPlaybackException error) {
        releasePlayer();
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        bufferedPercent = 0;
        seekPositionMs = TIME_UNSET;
    }

    private void setState(int state) {
        playbackState = state;
        notifyState();
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
