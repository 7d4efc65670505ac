/*
 * Builds a top bar with the file name and a bottom bar with play, progress, volume and time views
 * for a video player, but does not attach either bar anywhere. The caller places them using
 * getTopBar and getFootBar. Each bar hides itself, set INVISIBLE, after hideDelayMs, and showing,
 * touching, seeking or changing the volume restarts that bar's timer. Playback state comes in
 * through the setters. User actions go out through the ServerViewCallback: the play button calls
 * onShow and releasing the progress bar calls onStateChanged(true, position). The volume bar
 * writes the music stream volume to AudioManager directly.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

/**
 * 视频播放控制UI
 */
public class MediaController implements View.OnClickListener {
    private static final String TAG = "MediaController";
    /**
     * The listener is optional; every outgoing call checks it for null, so actions are dropped
     * until setListener is called.
     */
    private ServerViewCallback listener;
    private LinearLayout topBar;
    private LinearLayout footBar;
    private SeekBar progressSeekBar;
    private TextView fileNameView;
    private ImageView playButton;
    private SeekBar volumeSeekBar;
    private TextView currentTimeView;
    private TextView endTimeView;

    private static final int MSG_HIDE_TOP = 1;
    private static final int MSG_HIDE_FOOT = 2;
    private static final int DEFAULT_HIDE_DELAY = 5000;
    /**
     * True while the user drags the progress bar. setProgress ignores playback updates during that
     * time so the thumb is not pulled away from the finger.
     */
    private boolean seeking;
    /**
     * Read each time a hide is scheduled, so setHideDelay only affects timers started afterwards.
     */
    private int hideDelayMs = DEFAULT_HIDE_DELAY;
    private AudioManager audioManager;

    public MediaController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initViews(context);
        bindListeners();
    }

    private void dispatchPlayState(boolean isPlaying) {
        if (listener != null) {
            listener.onRunningChanged(isPlaying);
        }
    }

    private void initViews(Context context) {
        // The bars are inflated without a parent, so the root layout params from the XML are not
        // applied until the caller adds them to a container.
        topBar = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.video_top_bar, null);
        footBar = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.video_foot_bar, null);

        fileNameView = topBar.findViewById(R.id.file_name);
        volumeSeekBar = footBar.findViewById(R.id.media_volume_controller);
        // The volume bar covers the whole music stream range: with a maximum of 15, progress 0 to
        // 15 maps one-to-one to stream volume steps.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(maxVolume);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setProgress(currentVolume);
        progressSeekBar = footBar.findViewById(R.id.media_controller);
        playButton = footBar.findViewById(R.id.play_imageView);
        currentTimeView = footBar.findViewById(R.id.current_time_textView);
        endTimeView = footBar.findViewById(R.id.end_time_textView);
    }

    private void bindListeners() {
        topBar.setOnTouchListener(new TouchListener());
        footBar.setOnTouchListener(new TouchListener());
        progressSeekBar.setOnSeekBarChangeListener(new SeekListener());
        volumeSeekBar.setOnSeekBarChangeListener(new VolumeListener());
        playButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_imageView:
                dispatchPlay();
                break;
            default:
                break;
        }
    }

    private void dispatchPlay() {
        if (listener != null) {
            listener.onShow();
        }
    }

    private void dispatchPause() {
        if (listener != null) {
            listener.onHide();
        }
    }

    /**
     * The bars are set INVISIBLE rather than GONE, so they keep their space in the caller's
     * layout.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_TOP:
                    topBar.setVisibility(View.INVISIBLE);
                    break;
                case MSG_HIDE_FOOT:
                    footBar.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    private void scheduleHideTop() {
        // Removing first keeps at most one pending hide per bar, so each call restarts the full
        // delay.
        hideHandler.removeMessages(MSG_HIDE_TOP);
        hideHandler.sendEmptyMessageDelayed(MSG_HIDE_TOP, hideDelayMs);
    }

    private void scheduleHideFoot() {
        hideHandler.removeMessages(MSG_HIDE_FOOT);
        hideHandler.sendEmptyMessageDelayed(MSG_HIDE_FOOT, hideDelayMs);
    }

    public void setListener(ServerViewCallback listener) {
        this.listener = listener;
    }

    public void setFileName(String name) {
        fileNameView.setText(name);
    }

    public View getTopBar() {
        return topBar;
    }

    public View getFootBar() {
        return footBar;
    }

    public int getHideDelay() {
        return hideDelayMs;
    }

    public void setHideDelay(int delayMs) {
        hideDelayMs = delayMs;
    }

    public void toggleTopBar() {
        // Only INVISIBLE counts as hidden here. Hiding this way does not cancel a queued hide,
        // which would just set INVISIBLE again.
        if (topBar.getVisibility() == View.INVISIBLE) {
            showTopBar();
        } else {
            topBar.setVisibility(View.INVISIBLE);
        }
    }

    public void showTopBar() {
        topBar.setVisibility(View.VISIBLE);
        scheduleHideTop();
    }

    public void toggleFootBar() {
        if (footBar.getVisibility() == View.INVISIBLE) {
            showFootBar();
        } else {
            footBar.setVisibility(View.INVISIBLE);
        }
    }

    public void showFootBar() {
        footBar.setVisibility(View.VISIBLE);
        scheduleHideFoot();
    }

    public void setPlaying(boolean isRunning) {
        if (isRunning) {
            playButton.setImageResource(R.drawable.icon_pause);
        } else {
            playButton.setImageResource(R.drawable.icon_play);
        }
    }

    public void setProgress(int progress) {
        // Playback updates arriving during a drag are skipped rather than queued, so the next
        // update after release sets the real position.
        if (seeking) {
            Logger.d(TAG, "updateProgress return");
        } else {
            progressSeekBar.setProgress(progress);
        }
    }

    public void setSecondaryProgress(int progress) {
        progressSeekBar.setSecondaryProgress(progress);
    }

    public void setVolume(int volume) {
        volumeSeekBar.setProgress(volume);
    }

    public void setCurrentTime(String text) {
        currentTimeView.setText(text);
    }

    public void setEndTime(String text) {
        endTimeView.setText(text);
    }

    public void setMax(int max) {
        progressSeekBar.setMax(max);
    }

    private class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A touch on a bar restarts that bar's hide timer. It also consumes the event,
            // so it does not pass through to views below.
            if (v == footBar) {
                scheduleHideFoot();
            } else {
                scheduleHideTop();
            }
            return true;
        }
    }

    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // seeking is cleared before the position is read and sent, so playback updates resume
            // right away. The position is in the units set through setMax.
            seeking = false;
            int position = seekBar.getProgress();
            Logger.d("MediaController seekTo: ", "" + position);
            if (listener != null) {
                listener.onStateChanged(true, position);
            }
            scheduleHideFoot();
        }
    }

    private class VolumeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the system volume. setVolume moves the bar with fromUser
            // false, so it does not feed back into AudioManager. FLAG_PLAY_SOUND plays a feedback
            // tone on each change.
            if (fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                scheduleHideFoot();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

}
