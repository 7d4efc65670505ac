/*
 * Plays a remotely requested audio or video stream in an on-screen module with ExoPlayer and
 * reports playback state back through the module's action bus. Protocol input arrives through
 * onMessage, a transform request that starts playback and is acknowledged, and through onCommand,
 * whose ids are forwarded as VideoModule actions by handleAction to ModuleRegistry; the actions
 * subscribed in registerListener are applied in invoke, which drives the player and answers with a
 * command response carrying the request sequence. PlayerEventListener drives the UI from playback
 * state: buffering shows the loading view, ready sizes the seek bar and starts a 500 ms progress
 * loop, and ended shows the replay screen. The same Handler hides the control bars 3 s after the
 * latest scheduleHide call. The flags isEnded, isSeeking and resumePending are shared by playback,
 * remote commands and UI callbacks.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.renvivex.log.Logger;
import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.media.MediaProgress;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.protocol.media.MediaVolumn;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.handler.VideoModule;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.view.FrameAnimationView;
import com.renvivex.easiair.server.view.SimpleExoPlayerView;
import com.renvivex.screensharepro.server.R;

import java.util.Formatter;
import java.util.Locale;

public class MediaModule extends BaseModule implements View.OnClickListener, Callback2 {

    /**
     * Handler message codes: MSG_PROGRESS reposts itself every PROGRESS_INTERVAL_MS until removed,
     * and MSG_HIDE_CONTROLS hides both control bars.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_HIDE_CONTROLS = 2;

    /**
     * Both values are milliseconds passed to Handler.sendMessageDelayed.
     */
    private static final int PROGRESS_INTERVAL_MS = 500;
    private static final int CONTROLS_HIDE_DELAY_MS = 3000;

    /**
     * Created once by initPlayer and reused for every media item; released and set to null in
     * destroy, and only ProgressSeekListener checks it for null.
     */
    private SimpleExoPlayer player;
    private AudioManager audioManager;
    private View rootView;
    private FrameAnimationView loadingView;
    private TextView errorTipsView;
    private View topBar;
    private View footBar;
    private SimpleExoPlayerView playerView;
    private SeekBar progressSeekBar;
    private SeekBar volumeSeekBar;
    private ImageView playImageView;
    private TextView currentTimeView;
    private TextView endTimeView;
    private TextView fileNameView;
    private TextView audioNameView;
    private ImageView replayView;
    private ImageView closeImageView;

    /**
     * isEnded is set on the ended state (4) and cleared on buffering (2); while it is set, play
     * requests replay from the start, toggleControls does nothing and seeks call resendEndedState.
     * isSeeking is true while the user drags the progress bar, so remote seeks are acknowledged
     * but not applied. resumePending records that onStart paused playback itself, so
     * resumePlayback restarts only that playback.
     */
    private boolean isEnded;
    private boolean isSeeking;
    private boolean resumePending;

    // these value is used to display vod
    private String mediaName;
    /**
     * mediaUri holds the raw uri from the last request, not the encoded URL, and is the payload of
     * every SEND_MESSAGE and CURRENT_POSITION action; mediaType is set by buildUrl.
     */
    private String mediaUri;
    private MediaType mediaType;

    /**
     * formatter writes into formatBuilder; formatTime clears the builder before each use, and the
     * returned String is a separate copy, so later calls leave earlier results unchanged.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * The order matters: bindListeners and setupControls use the views that initViews looks up,
     * and initPlayer attaches the new player to playerView.
     */
    public MediaModule(Context context, String moduleId) {
        super(VideoModule.class, context, moduleId, (byte) 8);
        initViews(context);
        bindListeners();
        setupControls();
        initPlayer();
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Forwards the action to ModuleRegistry under VideoModule.class and this module's id.
     */
    @Override
    protected void handleAction(Event action, Object... objects) {
        ModuleRegistry.getInstance().notifyListener(VideoModule.class, moduleId, action, objects);
    }

    @Override
    protected void registerListener() {
        // The set of actions subscribed here must match the set unsubscribed in
        // unregisterListener, so a new action has to be added to both.
        ModuleRegistry.getInstance().registerModule(VideoModule.class, this);
        subscribeActions(this,
                createAction(VideoModule.ACTION_VIDEO_PLAY),
                createAction(VideoModule.ACTION_VIDEO_PAUSE),
                createAction(VideoModule.ACTION_VIDEO_STOP),
                createAction(VideoModule.ACTION_VIDEO_SEEK_TO),
                createAction(VideoModule.ACTION_VIDEO_VOLUME),
                createAction(VideoModule.ACTION_VIDEO_CHANGE));

        subscribeTo(this,
                MainSession.ACTION_VOLUME_CHANGE);
    }

    @Override
    protected void unregisterListener() {
        ModuleRegistry.getInstance().unregisterModule(VideoModule.class, moduleId);
        unsubscribe(createAction(VideoModule.ACTION_VIDEO_PLAY),
                createAction(VideoModule.ACTION_VIDEO_PAUSE),
                createAction(VideoModule.ACTION_VIDEO_STOP),
                createAction(VideoModule.ACTION_VIDEO_SEEK_TO),
                createAction(VideoModule.ACTION_VIDEO_VOLUME),
                createAction(VideoModule.ACTION_VIDEO_CHANGE));

        unsubscribeTo(MainSession.ACTION_VOLUME_CHANGE);
    }

    @Override
    protected void onStop() {
        // Resumes only while the base-class visible flag is false; resumePlayback also needs
        // resumePending, so playback the user paused stays paused.
        if (!visible) resumePlayback();
    }

    @Override
    protected void onStart() {
        // togglePlayPause also sends a pause message and logs analytics; resumePending marks this
        // pause as one resumePlayback may undo.
        if (isPlaying()) {
            togglePlayPause();
            resumePending = true;
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Pausing of playback is delegated to onStart after the base class has paused.
        onStart();
    }

    @Override
    public void resume() {
        super.resume();
        // Playback paused by onStart is restarted only when the base-class started flag is false.
        if (!started) resumePlayback();
    }

    public void resumePlayback() {
        // Both conditions are needed: already-playing media is not toggled back to paused, and
        // media the user paused (resumePending false) is not restarted.
        if (!isPlaying() && resumePending) {
            togglePlayPause();
            resumePending = false;
        }
    }

    @Override
    public void destroy() {
        // stopPlayback cancels the progress loop before the player is released and nulled, so no
        // pending MSG_PROGRESS reads the player afterwards.
        stopPlayback();
        player.release();
        player = null;
        audioManager = null;
        rootView = null;
        super.destroy();
    }

    @Override
    public void invoke(Event action, Object... args) {
        // Calls are ignored once context is null or the action is null; each branch compares
        // against a freshly created action, relying on Event equality.
        if (context == null || action == null) return;
        if (action.equals(createAction(VideoModule.ACTION_VIDEO_PLAY))) {
            applyPlay(args);
        } else if (action.equals(createAction(VideoModule.ACTION_VIDEO_STOP))) {
            // A stop request does not stop the player here; it removes the module from
            // ScreenActivity.
            attachToScreen();
        } else if (action.equals(createAction(VideoModule.ACTION_VIDEO_PAUSE))) {
            applyPause(args);
        } else if (action.equals(createAction(VideoModule.ACTION_VIDEO_SEEK_TO))) {
            applySeek(args);
        } else if (action.equals(createAction(VideoModule.ACTION_VIDEO_VOLUME))) {
            applyVolume(args);
        } else if (action.equals(createAction(VideoModule.ACTION_VIDEO_CHANGE))) {
            onVideoChanged();
        } else if (action.equals(MainSession.ACTION_VOLUME_CHANGE)) {
            syncVolume();
        }
    }

    @Override
    public void onFinish(boolean isCloseAll, boolean removeItem) {
        // The close action is broadcast first, then the module is removed; analytics record
        // close_type 2 for close-all and 1 otherwise.
        dispatchAction(createAction(VideoModule.ACTION_VIDEO_CLOSE), isCloseAll);
        finishModule(removeItem);
        int closeType = isCloseAll ? 2 : 1;
        if (isVideo()) {
            AnalyticsUtil.logEventLabelValue("server_media_video_close", "close_type", closeType);
        } else {
            AnalyticsUtil.logEventLabelValue("server_media_audio_close", "close_type", closeType);
        }
        super.onFinish(isCloseAll, removeItem);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.replay_imageView:
                replay();
                break;
            case R.id.play_imageView:
                togglePlayPause();
                break;
            case R.id.close_imageView:
                // The close button finishes only this module (isCloseAll false) and removes its
                // item.
                onFinish(false, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(Message message) {
        // Every incoming message is handled as a playback request and cast to
        // MediaTransformRequest in buildUrl.
        onVideoRequest(message);
    }

    @Override
    public void onCommand(Message message) {
        // Command ids are mapped to handlers that rebroadcast them as VideoModule actions, so the
        // actual work happens in invoke once the action is delivered; unknown ids are ignored.
        switch (message.getCommandId()) {
            case 8:
                onExitResponse();
                break;
            case 14:
                onVideoChange();
                break;
            case 7:
                onVideoPlay(message);
                break;
            case 6:
                onVideoPause(message);
                break;
            case 3:
                onVideoSeekTo(message);
                break;
            case 4:
                onVideoVolume(message);
                break;
            default:
                break;
        }
    }

    private boolean isVideo() {
        return mediaType == MediaType.VIDEO;
    }

    /**
     * Rewinds to 0 and hides the replay button; isEnded is not cleared here but on the next
     * buffering state.
     */
    private void replay() {
        replayView.setVisibility(View.GONE);
        player.seekTo(0L);
        refreshControls();
        dispatchAction(createAction(VideoModule.ACTION_VIDEO_SEND_MESSAGE), (byte) 112, mediaUri);
        if (isVideo()) {
            AnalyticsUtil.logEvent("server_media_video_replay");
        } else {
            AnalyticsUtil.logEvent("server_media_audio_replay");
        }
    }

    /**
     * Adaptive track selection is driven by a bandwidth meter; the listener is attached once here
     * and so serves every media item prepared later.
     */
    private void initPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory factory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(factory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
        playerView.setPlayer(player);
        player.addListener(new PlayerEventListener());
    }

    /**
     * Builds an HTTP extractor source for the URL; the two nulls omit the source's own event
     * handler and listener, while player errors still reach PlayerEventListener.onPlayerError.
     */
    private void startPlayback(String url) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "WirelessApplication"), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(url),
                dataSourceFactory, extractorsFactory, null, null);
        player.prepare(mediaSource);
        // Playback begins as soon as the player reaches the ready state; refreshMediaInfo relies
        // on buildUrl having set mediaType and mediaName first.
        player.setPlayWhenReady(true);
        refreshMediaInfo();
        refreshControls();
    }

    private void onVideoRequest(Message message) {
        Logger.d(tag, "onVideoRequest");
        // The message sequence is kept in requestSequence and sent back as the sequence of the
        // response.
        requestSequence = message.getSequence();
        String url = buildUrl(moduleId, (MediaTransformRequest) message);
        startPlayback(url);
        // The acknowledgement is sent once prepare has started, not once loading succeeds; later
        // failures surface through showError.
        dispatchAction(createAction(VideoModule.ACTION_VIDEO_COMMAND_RESPONSE), requestSequence, (byte) 101, 1);
        dispatchBuffered();
    }

    private void onExitResponse() {
        Logger.d(tag, "onExitResponse");
        // Drops the device message stored under this module id and type 8, then broadcasts STOP,
        // which invoke turns into attachToScreen.
        DeviceManager.getInstance().removeDeviceMessage(moduleId, (byte) 8);
        handleAction(createAction(VideoModule.ACTION_VIDEO_STOP));
    }

    private void onVideoChange() {
        Logger.d(tag, "onVideoChange");
        handleAction(createAction(VideoModule.ACTION_VIDEO_CHANGE));
    }

    private void onVideoPlay(Message message) {
        Logger.d(tag, "onVideoPlay");
        handleAction(createAction(VideoModule.ACTION_VIDEO_PLAY), message);
    }

    private void onVideoPause(Message message) {
        Logger.d(tag, "onVideoPause");
        handleAction(createAction(VideoModule.ACTION_VIDEO_PAUSE), message);
    }

    private void onVideoSeekTo(Message message) {
        Logger.d(tag, "onVideoSeekTo");
        // Seek and volume commands are cast to their concrete message types here; applySeek and
        // applyVolume cast them back from args[0].
        handleAction(createAction(VideoModule.ACTION_VIDEO_SEEK_TO), (MediaProgress) message);
    }

    private void onVideoVolume(Message message) {
        Logger.d(tag, "onVideoVolume");
        handleAction(createAction(VideoModule.ACTION_VIDEO_VOLUME), (MediaVolumn) message);
    }

    private void initViews(Context context) {
        // Inflated without a parent; playerView's built-in controller is disabled so that only
        // this module's bars control playback.
        rootView = LayoutInflater.from(context).inflate(R.layout.module_video, null);
        initBubble();
        audioNameView = rootView.findViewById(R.id.audio_name);
        footBar = rootView.findViewById(R.id.foot_bar);
        topBar = rootView.findViewById(R.id.top_bar);
        playerView = rootView.findViewById(R.id.player_view);
        playerView.setUseController(false);
        progressSeekBar = rootView.findViewById(R.id.media_controller);
        volumeSeekBar = rootView.findViewById(R.id.media_volume_controller);
        playImageView = rootView.findViewById(R.id.play_imageView);
        closeImageView = rootView.findViewById(R.id.close_imageView);
        currentTimeView = rootView.findViewById(R.id.current_time_textView);
        endTimeView = rootView.findViewById(R.id.end_time_textView);
        fileNameView = rootView.findViewById(R.id.file_name);

        replayView = rootView.findViewById(R.id.replay_imageView);
        replayView.setOnClickListener(this);
        loadingView = rootView.findViewById(R.id.video_loadingView);
        errorTipsView = rootView.findViewById(R.id.video_error_tips);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String errorTips = this.context.getString(R.string.media_play_error);
        SpannableString spannableString = new SpannableString(errorTips);
        // With dip set to true, the first line of the error text is 16 density-independent pixels;
        // the network hint after the newline keeps the view's default size.
        spannableString.setSpan(new AbsoluteSizeSpan(16, true),
                0, errorTips.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append(spannableString);
        stringBuilder.append("\n");
        stringBuilder.append(this.context.getString(R.string.network_or_load_data_error));
        errorTipsView.setText(stringBuilder);
    }

    private void bindListeners() {
        progressSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener());
        volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener());
        playImageView.setOnClickListener(this);
        closeImageView.setOnClickListener(this);
        // Tapping anywhere on the media toggles the bars; the bars' own touch listeners consume
        // their touches, so those touches only restart the hide timer.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });
        topBar.setOnTouchListener(new ControlTouchListener());
        footBar.setOnTouchListener(new ControlTouchListener());
    }

    private void setupControls() {
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume bar range is 0 to the STREAM_MUSIC maximum, so one bar step equals one system
        // volume index.
        volumeSeekBar.setMax(streamMaxVolume);
        // 获取当前音量
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setProgress(streamVolume);

        currentTimeView.setText(formatTime(0));
        endTimeView.setText(formatTime(0));
        // The bars start visible and hide after CONTROLS_HIDE_DELAY_MS unless something
        // reschedules the hide.
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROLS_HIDE_DELAY_MS);
    }

    private String buildUrl(String ip, MediaTransformRequest request) {
        mediaUri = request.getUri();
        // The ip parameter receives the module id from onVideoRequest.
        String url = "http://" + ip + ":" + request.getPort() + "/" + request.getUri();
        // Uri.encode escapes every reserved character, and the replaces restore the ':' and '/'
        // separators; for example, a uri dir/a b.mp4 ends as dir/a%20b.mp4, while characters such
        // as '?', '#' or '%' stay escaped.
        String encoded = Uri.encode(url).replace("%3A", ":").replace("%2F", "/");
        Logger.d(tag, "url: " + encoded);
        // Relies on MediaType order: a type equal to VIDEO's ordinal (1) means video, and any
        // other value, including unknown ones, means audio.
        mediaType = request.getType() == MediaType.VIDEO.ordinal() ?
                MediaType.VIDEO : MediaType.AUDIO;
        mediaName = request.getName();
        return encoded;
    }

    private void onVideoChanged() {
        Logger.d(tag, "notifyVideoChange");
        // Stops the player and resets the progress UI to 00:00:00; isEnded, mediaType and the name
        // views are left as they were.
        stopPlayback();
        progressSeekBar.setProgress(0);
        progressSeekBar.setSecondaryProgress(0);
        currentTimeView.setText(formatTime(0));
        endTimeView.setText(formatTime(0));
        showControls();
    }

    private void applyVolume(Object[] args) {
        Logger.d(tag, "notifyVideoVolume");
        MediaVolumn volumn = (MediaVolumn) args[0];
        // Only the sign of the increment matters: a positive value raises by one step, and zero or
        // negative lowers by one step, with the system volume UI shown.
        int direction = volumn.getIncrement() > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction,
                AudioManager.FLAG_SHOW_UI);
        showControls();
        dispatchAction(createAction(VideoModule.ACTION_VIDEO_COMMAND_RESPONSE), volumn.getSequence(), (byte) 104, 1);
    }

    private void syncVolume() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Logger.d(tag, "notifyVolumeChange:" + volume);
        volumeSeekBar.setProgress(volume);
        showControls();
    }

    private void applySeek(Object[] args) {
        Logger.d(tag, "notifyVideoSeekTo");
        MediaProgress progress = (MediaProgress) args[0];
        // The request is still acknowledged while the user drags, but the position is not changed,
        // so the user's drag wins.
        if (!isSeeking) {
            double progressValue = progress.getProgress();
            if (progressValue < 0) progressValue = 0;
            int mediaDurationMs = (int) player.getDuration();
            // The progress is a fraction of the duration; for example, 0.25 of a 200000 ms track
            // seeks to 50000 ms and shows 00:00:50, while a negative value seeks to 0.
            int progressMs = (int) (progressValue * mediaDurationMs);
            player.seekTo((long) progressMs);
            progressSeekBar.setProgress(progressMs);
            currentTimeView.setText(formatTime(progressMs));
            showControls();
        }
        dispatchAction(createAction(VideoModule.ACTION_VIDEO_COMMAND_RESPONSE), progress.getSequence(), (byte) 103, 1);
        resendEndedState();
    }

    private void resendEndedState() {
        // Only after playback has ended is the message repeated after a seek.
        if (isEnded) {
            dispatchAction(createAction(VideoModule.ACTION_VIDEO_SEND_MESSAGE), (byte) 112, mediaUri);
        }
    }

    private void applyPause(Object[] args) {
        Logger.d(tag, "notifyVideoPause");
        Message message = (Message) args[0];
        // Pausing keeps the current position; the acknowledgement carries the request's own
        // sequence.
        player.setPlayWhenReady(false);
        refreshControls();
        dispatchAction(createAction(VideoModule.ACTION_VIDEO_COMMAND_RESPONSE), message.getSequence(), (byte) 106, 1);
    }

    private void attachToScreen() {
        ScreenActivity activity = getActivity();
        // The true flag is passed to removeModule; nothing happens when no activity is attached.
        if (activity != null) activity.removeModule(this, true);
    }

    private void stopPlayback() {
        // The progress loop is cancelled along with playback; the hide timer is left running.
        player.stop();
        handler.removeMessages(MSG_PROGRESS);
    }

    private void applyPlay(Object[] args) {
        Logger.d(tag, "notifyVideoPlay");
        Message message = (Message) args[0];
        // A play request is accepted only when both base-class flags started and visible are
        // false; otherwise it is answered with -100 and playback is left unchanged.
        if (!started && !visible) {
            dispatchAction(createAction(VideoModule.ACTION_VIDEO_COMMAND_RESPONSE),
                    message.getSequence(), (byte) 107,
                    1);
            if (isEnded) {
                replay();
            } else {
                player.setPlayWhenReady(true);
                refreshControls();
            }
        } else {
            dispatchAction(createAction(VideoModule.ACTION_VIDEO_COMMAND_RESPONSE),
                    message.getSequence(), (byte) 107,
                    -100);
        }
    }

    private void togglePlayPause() {
        Logger.d(tag, "doPauseResume");
        // Once the media has ended, play means replay from the start rather than resume.
        if (isEnded) {
            replay();
            return;
        }
        // isPlaying is false while buffering, so a toggle during buffering with playWhenReady
        // already true sets it to true again and sends 112 rather than pausing.
        if (isPlaying()) {
            player.setPlayWhenReady(false);
            dispatchAction(createAction(VideoModule.ACTION_VIDEO_SEND_MESSAGE), (byte) 111, mediaUri);
            if (isVideo()) {
                AnalyticsUtil.logEvent("server_media_video_pause");
            } else {
                AnalyticsUtil.logEvent("server_media_audio_pause");
            }
        } else {
            player.setPlayWhenReady(true);
            dispatchAction(createAction(VideoModule.ACTION_VIDEO_SEND_MESSAGE), (byte) 112, mediaUri);
            if (isVideo()) {
                AnalyticsUtil.logEvent("server_media_video_play");
            } else {
                AnalyticsUtil.logEvent("server_media_audio_play");
            }
        }
        replayView.setVisibility(View.GONE);
        refreshControls();
    }

    private void showError(byte status) {
        // Stops the progress loop, swaps the spinner for the error text and reports the given
        // status with mediaUri.
        handler.removeMessages(MSG_PROGRESS);
        errorTipsView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        dispatchAction(createAction(VideoModule.ACTION_VIDEO_SEND_MESSAGE), status, mediaUri);
    }

    private void refreshMediaInfo() {
        // Audio hides the top bar and shows the large name view, and video does the reverse;
        // refreshMediaInfo runs again on every ready state.
        switch (mediaType) {
            case AUDIO:
                topBar.setVisibility(View.INVISIBLE);
                audioNameView.setVisibility(View.VISIBLE);
                break;
            case VIDEO:
                topBar.setVisibility(View.VISIBLE);
                audioNameView.setVisibility(View.INVISIBLE);
                break;
            default:
                Logger.d(tag, "unknown media type-->" + mediaType.name());
                break;
        }
        // A null or empty name is shown as the file_name_unknown string in both name views.
        String displayName = TextUtils.isEmpty(mediaName) ?
                context.getString(R.string.file_name_unknown) : mediaName;
        fileNameView.setText(displayName);
        fileNameView.setVisibility(View.VISIBLE);
        audioNameView.setText(displayName);
    }

    private void refreshControls() {
        updatePlayIcon();
        showControls();
    }

    private void updatePlayIcon() {
        // The pause icon appears only while actually playing; buffering, pausing and ending all
        // show the play icon.
        if (isPlaying()) {
            playImageView.setImageResource(R.drawable.icon_pause);
        } else {
            playImageView.setImageResource(R.drawable.icon_play);
        }
    }

    private void toggleControls() {
        // While ended, the bars stay as showEndedScreen left them.
        if (isEnded) {
            return;
        }
        // footBar visibility acts as the state for both bars; for audio the top bar is never shown
        // here.
        if (footBar.getVisibility() == View.INVISIBLE) {
            footBar.setVisibility(View.VISIBLE);
            if (mediaType == MediaType.VIDEO) {
                topBar.setVisibility(View.VISIBLE);
            }
            scheduleHide();
        } else {
            footBar.setVisibility(View.INVISIBLE);
            if (mediaType == MediaType.VIDEO) {
                topBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void scheduleHide() {
        // Any pending hide is removed first, so only the latest interaction counts: touches at 0 s
        // and 2 s hide the bars at 5 s.
        handler.removeMessages(MSG_HIDE_CONTROLS);
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROLS_HIDE_DELAY_MS);
    }

    private void showControls() {
        footBar.setVisibility(View.VISIBLE);
        // The top bar is shown only for video, although the hide message hides it for both types.
        if (mediaType == MediaType.VIDEO) {
            topBar.setVisibility(View.VISIBLE);
        }
        scheduleHide();
    }

    private boolean isPlaying() {
        // state 3 is the ready state
        return player.getPlaybackState() == 3 && player.getPlayWhenReady();
    }

    private void finishModule(boolean finishActivity) {
        Logger.d(tag, "onFinishModule");
        DeviceManager.getInstance().removeDeviceMessage(moduleId, (byte) 8);
        // Only pauses the player; stopping and releasing happen later in destroy.
        player.setPlayWhenReady(false);
        ScreenActivity activity = getActivity();
        if (activity != null) activity.removeModule(this, finishActivity);
    }

    /**
     * sequence is -1 from the handler loop and 1 from a user drag, and is forwarded with the
     * position.
     */
    private void updateProgress(int sequence) {
        if (isEnded) {
            // Once ended, the bar is pinned to its maximum and no position is reported.
            progressSeekBar.setProgress((int) player.getDuration());
        } else {
            int currentPositionMs = (int) player.getCurrentPosition();
            dispatchAction(createAction(VideoModule.ACTION_VIDEO_CURRENT_POSITION), currentPositionMs, sequence, mediaUri);
            progressSeekBar.setProgress(currentPositionMs);
            currentTimeView.setText(formatTime(currentPositionMs));
            // The buffered position is in milliseconds, the same unit as the bar's maximum set
            // from the duration.
            int bufferedPercentage = (int) player.getBufferedPosition();
            progressSeekBar.setSecondaryProgress(bufferedPercentage);
        }
    }

    private String formatTime(int timeMs) {
        // For example, 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as 01:02:05;
        // hours are not wrapped, so 100 hours prints 100.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    /**
     * Created by a field initializer, which runs before the constructor body, so setupControls can
     * already post to it; the no-argument constructor binds it to the constructing thread's
     * looper.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS: {
                    // The loop keeps going until MSG_PROGRESS is removed by stopPlayback,
                    // showError or the start of a drag; the ready state and the end of a drag
                    // restart it.
                    updateProgress(-1);
                    android.os.Message message = obtainMessage(MSG_PROGRESS);
                    sendMessageDelayed(message, PROGRESS_INTERVAL_MS);
                    break;
                }
                case MSG_HIDE_CONTROLS: {
                    footBar.setVisibility(View.INVISIBLE);
                    topBar.setVisibility(View.INVISIBLE);
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void showEndedScreen() {
        // The hide is cancelled so the bars stay visible; toggleControls ignores taps while
        // isEnded is set, so they remain until playback buffers again.
        handler.removeMessages(MSG_HIDE_CONTROLS);
        replayView.setVisibility(View.VISIBLE);
        playImageView.setImageResource(R.drawable.icon_play);
        footBar.setVisibility(View.VISIBLE);
        if (mediaType == MediaType.VIDEO) {
            topBar.setVisibility(View.VISIBLE);
        } else {
            // For audio the large name view is hidden so the replay button is not covered.
            audioNameView.setVisibility(View.GONE);
        }
    }

    private class ControlTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on a bar only restart the hide timer; returning true consumes them so the
            // root click listener does not toggle the bars.
            scheduleHide();
            return true;
        }
    }

    private class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The bar's maximum is the duration, so progress is in milliseconds; each user move
            // seeks right away and reports position with sequence 1.
            if (fromUser) {
                if (player != null) {
                    player.seekTo((long) progress);
                    updateProgress(1);
                    resendEndedState();
                }
                scheduleHide();
                if (isVideo()) {
                    AnalyticsUtil.logEvent("server_media_video_progress");
                } else {
                    AnalyticsUtil.logEvent("server_media_audio_progress");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
            // Stops the loop so it does not move the thumb while it is being dragged.
            handler.removeMessages(MSG_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
            handler.removeMessages(MSG_PROGRESS);
            // Restarts the loop at once instead of waiting a full interval.
            handler.sendEmptyMessage(MSG_PROGRESS);
        }
    }

    private class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress maps directly onto the STREAM_MUSIC volume index, playing the system
            // feedback sound.
            if (fromUser) {
                // 设置当前音量
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                        AudioManager.FLAG_PLAY_SOUND);
                scheduleHide();
                if (isVideo()) {
                    AnalyticsUtil.logEvent("server_media_video_volume");
                } else {
                    AnalyticsUtil.logEvent("server_media_audio_volume");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Maps ExoPlayer's playback states 1 to 4 onto the loading, error, progress and ended UI.
     */
    private class PlayerEventListener implements ExoPlayer.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case 1: {
                    // The player does not have any media to play.
                    Logger.d(tag, "There is no media to play");
                    break;
                }
                case 2: {
                    // The player needs to buffer more data before playback can start.
                    Logger.d(tag, "Player current state-->STATE_BUFFERING");
                    loadingView.setVisibility(View.VISIBLE);
                    replayView.setVisibility(View.GONE);
                    errorTipsView.setVisibility(View.GONE);
                    isEnded = false;
                    break;
                }
                case 3: {
                    // The player is able to immediately play from its current position.
                    Logger.d(tag, "Player current state-->STATE_READY");
                    loadingView.setVisibility(View.GONE);
                    // Prepare our seeker for this media
                    int mediaDurationMs = (int) player.getDuration();
                    Logger.d(tag, "mediaDurationMs: " + mediaDurationMs);
                    progressSeekBar.setMax(mediaDurationMs);
                    endTimeView.setText(formatTime(mediaDurationMs));
                    handler.removeMessages(MSG_PROGRESS);
                    handler.sendEmptyMessage(MSG_PROGRESS);
                    refreshMediaInfo();
                    updatePlayIcon();
                    // If the base-class visible flag is set, pause() runs onStart, which pauses
                    // and sets resumePending.
                    if (visible) pause();
                    break;
                }
                case 4: {
                    // The player has finished playing the media.
                    Logger.d(tag, "Player current state-->STATE_ENDED");
                    loadingView.setVisibility(View.GONE);
                    // isEnded is set after the message is sent and before showEndedScreen, so
                    // later play and seek calls take the ended paths.
                    dispatchAction(createAction(VideoModule.ACTION_VIDEO_SEND_MESSAGE), (byte) 109, mediaUri);
                    isEnded = true;
                    showEndedScreen();
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Logger.f(tag, "Error ouccured in player inner", error);
            // Every player error is reported with status 110 and leaves the error text visible
            // until the next buffering state.
            showError((byte) 110);
        }

        @Override
        public void onPositionDiscontinuity() {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }
    }

    /**
     * The ordinal order is part of the protocol: buildUrl compares the request type with VIDEO's
     * ordinal.
     */
    private enum MediaType {
        AUDIO, VIDEO
    }
}
