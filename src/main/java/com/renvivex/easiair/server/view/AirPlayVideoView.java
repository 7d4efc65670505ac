/*
 * Plays an AirPlay video URL in an IjkVideoView inside an inflated RelativeLayout, with a
 * MediaController foot bar overlaid and a loading animation during buffering. openVideo installs
 * player listeners that keep playStatus, the controller's duration and the PlaybackListener in
 * step with the player. getPlayStatus and the position getters expose that state, and onProgress
 * takes a position to display. pausedByUser marks a pause made by pauseForUser, which only
 * resumeIfPaused undoes, and it blocks the controller's play action meanwhile. releasePlayer stops
 * playback and detaches listeners, and destroy then frees the player; after that, methods using
 * the player without a null check must not be called.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renvivex.easiair.server.ijk.IjkVideoView;
import com.renvivex.easiair.server.module.AirPlayModule;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class AirPlayVideoView implements ServerViewCallback {

    private static final String TAG = "AirPlayVideoView";

    /**
     * Root returned by getView; a click anywhere on it toggles both controller bars.
     */
    private RelativeLayout container;
    private FrameAnimationView loadingView;

    private IjkVideoView player;

    private MediaController controller;
    private PlaybackListener listener;

    private Formatter timeFormatter;
    private StringBuilder timeBuilder;

    /**
     * Formatted text from the previous onProgress call, used to skip redundant seek bar updates.
     */
    private String lastTimeText;

    // 0 completed, 1 paused, 2 preparing or playing, 3 buffering, 4 idle
    private AtomicInteger playStatus = new AtomicInteger(4);
    private AirPlayModule hostCallback;
    /**
     * True only between pauseForUser pausing a playing player and resumeIfPaused restarting it.
     */
    private boolean pausedByUser;

    public interface PlaybackListener {

        void onPlaybackComplete();

        void onPlaybackError(int what, int extra);

        void onBackPressed();
    }

    public AirPlayVideoView(Context context, AirPlayModule hostCallback) {
        this.hostCallback = hostCallback;
        timeBuilder = new StringBuilder();
        // The formatter writes into timeBuilder, which formatTime empties before each use.
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

        createPlayerView(context);
        createController(context);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Create player
     */
    private void createPlayerView(Context context) {
        container = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_airplay_video, null);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.toggleTopBar();
                controller.toggleFootBar();
            }
        });

        player = (IjkVideoView) container.findViewById(R.id.player_view);
        loadingView = (FrameAnimationView) container.findViewById(R.id.airplay_video_loadingView);
    }

    /**
     * Create controller
     */
    private void createController(Context context) {
        controller = new MediaController(context);
        controller.setListener(this);
        View footBar = controller.getFootBar();
        // The foot bar is 400 dp wide, centred horizontally, and sits 66 dp above the container's
        // bottom edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SystemUtil.dpToPx(400), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, 0, 0, SystemUtil.dpToPx(66));
        container.addView(footBar, params);
    }

    /**
     * Open video
     */
    public void openVideo(String url, final float progress) {
        Logger.d(TAG, "openVideo: " + url);

        // Status is 2 from the moment the URI is set, so preparing and playing read the same.
        playStatus.set(2);
        player.setVideoURI(Uri.parse(url));
        player.requestFocus();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                playStatus.set(2);
                int total = player.getDuration();
                controller.setMax(total);
                controller.setEndTime(formatTime(total));
                controller.toggleFootBar();

                player.start();
                // progress is a fraction of the duration: 0.25 on a 120000 ms video seeks to 30000
                // ms.
                player.seekTo((int) (total * progress));

                // If the host reports it is already playing, the new video is paused straight away
                // and marked as paused by the user.
                if (hostCallback.isPlaying()) {
                    pauseForUser();
                }
            }
        });

        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                Logger.d(TAG, "onCompletion----");
                if (listener != null) {
                    listener.onPlaybackComplete();
                }
                playStatus.set(0);
            }
        });

        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                Logger.d(TAG, "onInfo: " + i);
                switch (i) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:  //视频因数据不足卡顿
                        loadingView.setVisibility(View.VISIBLE);
                        // Buffering shows the loading animation and sets status 3 until the
                        // buffering-end event restores 2.
                        playStatus.set(3);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:   //视频数据缓冲完毕，可以继续播放
                        loadingView.setVisibility(View.GONE);
                        playStatus.set(2);
                        break;
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:  //视频帧正式开始播放
                        playStatus.set(2);
                        break;
                }
                return false;
            }
        });

        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                Logger.f(TAG, "========onError=======: " + i + " extra: " + i1);
                if (listener != null) {
                    listener.onPlaybackError(i, i1);
                }
                // Errors are only passed to the listener; playStatus is left as it was.
                return true;
            }
        });
    }

    /**
     * Play progress
     */
    public void onProgress(int position) {
        // The current time text updates on every call, but setProgress runs only when the text
        // changes. For example, 61200 and 61800 ms both give "00:01:01", so the second call leaves
        // the seek bar alone.
        String text = formatTime(position);

        controller.setCurrentTime(formatTime(position));
        if (!text.equals(lastTimeText)) {
            controller.setProgress(position);
        }

        lastTimeText = text;
    }

    /**
     * Get current position
     */
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Get total time
     */
    public int getDuration() {
        return player.getDuration();
    }

    /**
     * Get buffer percent
     */
    public int getBufferPercentage() {
        return player.getBufferPercentage();
    }

    /**
     * Get player status
     */
    public int getPlayStatus() {
        Logger.d(TAG, "getVideoPlayerStatus: " + playStatus.get());
        return playStatus.get();
    }

    /**
     * Handle controller click: 1 pauses, 2 starts playback
     */
    public void onControllerAction(int action) {
        // Action 1 pauses. Action 2 resumes only when the pause was not made by pauseForUser;
        // otherwise it returns before showing the foot bar. Any other value just shows the foot
        // bar.
        switch (action) {
            case 1:
                pausePlayback();
                break;
            case 2:
                if (!pausedByUser) {
                    startPlayback();
                } else {
                    return;
                }
                break;
        }
        controller.showFootBar();
    }

    public void onResume() {
        pauseForUser();
    }

    public void onAudioFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            resumeIfPaused();
        }
    }

    /**
     * Sets pausedByUser only when something was actually playing, so calling this on a paused
     * player leaves the flag unchanged.
     */
    public void pauseForUser() {
        if (player.isPlaying()) {
            pausePlayback();
            pausedByUser = true;
        }
    }

    public void onScreenFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            resumeIfPaused();
        }
    }

    /**
     * Clears the flag after restarting, so each pauseForUser is undone at most once.
     */
    public void resumeIfPaused() {
        if (!player.isPlaying() && pausedByUser) {
            startPlayback();
            pausedByUser = false;
        }
    }

    /**
     * The null check makes startPlayback and pausePlayback do nothing after destroy.
     */
    private void startPlayback() {
        if (player != null) {
            player.start();
            controller.setPlaying(true);
            playStatus.set(2);
        }
    }

    private void pausePlayback() {
        if (player != null) {
            player.pause();
            controller.setPlaying(false);
            playStatus.set(1);
        }
    }

    /**
     * Seek to position
     */
    public void seekTo(int position) {
        player.seekTo(position);
        controller.showFootBar();
    }

    /**
     * Get view
     */
    public View getView() {
        return container;
    }

    /**
     * MediaController callback to show
     */
    @Override
    public void onShow() {
        // The controller's show callback acts as a play/pause toggle based on the player's current
        // state.
        if (player.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * MediaController callback to hide
     */
    @Override
    public void onHide() {
        if (listener != null) {
            listener.onBackPressed();
        }
    }

    /**
     * Release ijk player
     */
    public void releasePlayer() {
        // Listeners are cleared before stopPlayback so callbacks from the stopping player no
        // longer reach this object, and status reads 4 (idle) from here on.
        playStatus.set(4);
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.setOnPreparedListener(null);
        player.setOnInfoListener(null);
        player.stopPlayback();
    }

    /**
     * Destroy
     */
    public void destroy() {
        // Leaves player null; of the methods that use it, only startPlayback and pausePlayback
        // check for that.
        player.release(true);
        player = null;
        listener = null;
    }

    @Override
    public void onStateChanged(boolean seek, int progress) {
        // Only seek changes move the player; other state changes are ignored.
        if (seek) {
            player.seekTo(progress);   //seek
        }
    }

    @Override
    public void onRunningChanged(boolean running) {
    }

    public void setVolume(int volume) {
        controller.setVolume(volume);
    }

    /**
     * Converts milliseconds to hh:mm:ss, truncating partial seconds: 3725999 ms is 3725 s, giving
     * "01:02:05". Hours are not wrapped, so 100 hours prints as "100:00:00".
     */
    private String formatTime(int ms) {
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to timeBuilder, so without this reset each result would contain
        // all earlier ones.
        timeBuilder.setLength(0);

        return timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }
}
