/*
 * Screen module for one AirPlay sender, covering both screen mirroring and URL video playback
 * inside a single container view. Public methods wrap each request as an Event tagged with
 * moduleId and pass it to handleAction, which forwards it through ModuleRegistry under
 * AirplaySession. invoke handles the same subscribed events and does the view work, adding or
 * removing the mirror texture view and the video view. Audio frames are fed to one AudioDecoder,
 * which the mirror view shares. Decoder errors, playback completion, the close button and the back
 * key all lead to onFinish, which reports status 3 and removes the module from ScreenActivity.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrebex.tv.airplay.AirtunesDataFormat;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.AirPlayServiceFactoryImpl;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.decoder.AudioDecoder;
import com.renvivex.easiair.server.decoder.VideoDecoder;
import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.handler.AirplaySession;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.util.AirPlayHelper;
import com.renvivex.easiair.server.view.AirPlayMirrorView;
import com.renvivex.easiair.server.view.AirPlayVideoView;
import com.renvivex.callback.Callback2;
import com.renvivex.core.bus.Event;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

/**
 * 镜像投屏会话
 *
 */
public class AirPlayModule extends BaseModule implements View.OnClickListener, Callback2, AudioDecoder.ErrorListener, VideoDecoder.FrameListener, AirPlayVideoView.PlaybackListener {

    /**
     * Local action names; createAction pairs each one with this module's id.
     */
    private static final String MIRROR_SETUP_ACTION = "airplay_mirror_setup_action";
    private static final String MIRROR_TEARDOWN_ACTION = "airplay_mirror_teardown_action";

    private static final String OPEN_VIDEO_ACTION = "action_airplay_open_video";
    private static final String CLOSE_VIDEO_ACTION = "action_airplay_close_video";
    private static final String SET_VIDEO_STATUS_ACTION = "action_airplay_set_video_status";
    private static final String SEEK_TO_ACTION = "action_airplay_seek_to";
    private static final String GET_VIDEO_POSITION_ACTION = "action_airplay_get_video_position";

    private View rootView;
    private FrameLayout surfaceContainer;
    private AirPlayMirrorView mirrorService;
    private AirPlayVideoView videoView;
    private ImageView closeImageView;

    private Context moduleContext;

    // 音频解码
    private AudioDecoder audioDecoder;

    /**
     * Set once a decoder error is reported and never cleared in this class, so every later report
     * that is not user-initiated carries type -1.
     */
    private boolean hasError;

    /**
     * Runs from registerListener, which BaseModule's constructor calls after moduleId is set but
     * before this class's constructor body runs, so only moduleId-based state is usable here.
     */
    private void registerActions() {
        subscribeActions(this, getStartAction(), getErrorAction(), getSetupAction(), getTeardownAction(), getOpenVideoAction(),
                getCloseVideoAction(), getSetStatusAction(), getSeekAction(), getPositionAction());
        subscribeTo(this, MainSession.ACTION_VOLUME_CHANGE);
    }

    private void unregisterActions() {
        unsubscribe(getStartAction(), getErrorAction(), getSetupAction(), getTeardownAction(), getOpenVideoAction(),
                getCloseVideoAction(), getSetStatusAction(), getSeekAction(), getPositionAction());
        unsubscribeTo(MainSession.ACTION_VOLUME_CHANGE);
    }

    public AirPlayModule(Context context, String ip) {
        super(AirplaySession.class, context, ip, (byte) 5);
        this.moduleContext = context;

        initView(context);

        // The decoder exists from construction on; setupAirtunesService configures and starts it,
        // and setupMirrorService hands it to the mirror view.
        audioDecoder = new AudioDecoder();
        audioDecoder.setErrorListener(this);

        // Registers with the service factory under moduleId; destroy unregisters the same id.
        AirPlayServiceFactoryImpl.getInstance().registerCallback(moduleId, this);
        AirPlayServiceFactoryImpl.getInstance().releaseWaiter(moduleId);
    }

    private void initView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.module_airplay, null);
        surfaceContainer = (FrameLayout) rootView.findViewById(R.id.surface_container);
        closeImageView = (ImageView) rootView.findViewById(R.id.close_imageView);
        closeImageView.setOnClickListener(this);
        // Must come after the inflate above, because initBubble finds the bubble through getView,
        // which returns rootView.
        initBubble();
    }

    /**
     * Each getter builds a new Event from the action name and moduleId, so invoke's matching
     * depends on Event.equals, not on identity. The start action carries ACTION_AIRPLAY_END.
     */
    private Event getStartAction() {
        return createAction(AirplaySession.ACTION_AIRPLAY_END);
    }

    private Event getErrorAction() {
        return createAction(AirplaySession.ACTION_MEDIA_CODEC_ERROR);
    }

    private Event getSetupAction() {
        return createAction(MIRROR_SETUP_ACTION);
    }

    private Event getTeardownAction() {
        return createAction(MIRROR_TEARDOWN_ACTION);
    }

    private Event getOpenVideoAction() {
        return createAction(OPEN_VIDEO_ACTION);
    }

    private Event getCloseVideoAction() {
        return createAction(CLOSE_VIDEO_ACTION);
    }

    private Event getSetStatusAction() {
        return createAction(SET_VIDEO_STATUS_ACTION);
    }

    private Event getSeekAction() {
        return createAction(SEEK_TO_ACTION);
    }

    private Event getPositionAction() {
        return createAction(GET_VIDEO_POSITION_ACTION);
    }

    @Override
    public void invoke(Event mainEvent, Object... args) {
        // Arguments are read by position as the senders packed them, e.g. the open-video action
        // carries (String url, Float position) and the seek action carries one Integer.
        if (moduleContext != null) {
            if (mainEvent.equals(getStartAction())) {
                onFinish(false, true);
            } else if (mainEvent.equals(getErrorAction())) {
                onMediaCodecError();
            } else if (mainEvent.equals(getSetupAction())) {
                notifySetupMirror();
            } else if (mainEvent.equals(getTeardownAction())) {
                notifyTeardownMirror();
            } else if (mainEvent.equals(getOpenVideoAction())) {
                notifyOpenVideo((String) (args[0]), (float) args[1]);
            } else if (mainEvent.equals(getCloseVideoAction())) {
                notifyCloseVideo();
            } else if (mainEvent.equals(getSetStatusAction())) {
                applyVideoStatus((int) args[0]);
            } else if (mainEvent.equals(getSeekAction())) {
                applySeek((int) args[0]);
            } else if (mainEvent.equals(getPositionAction())) {
                applyPosition((int) args[0]);
            } else if (mainEvent.equals(MainSession.ACTION_VOLUME_CHANGE)) {
                notifyVolumeChange();
            }
        }
    }

    private void notifyVolumeChange() {
        Logger.d(tag, "notifyVolumeChange");
        if (videoView != null) {
            // Passes the raw STREAM_MUSIC volume index, not a fraction of the stream's maximum.
            AudioManager audioManager = (AudioManager) moduleContext.getSystemService(Context.AUDIO_SERVICE);
            videoView.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    private void applyPosition(int percentage) {
        // No null check here: getPosition, seekTo and setVideoStatus only send their actions while
        // videoView is set.
        videoView.onProgress(percentage);
    }

    private void applySeek(int time) {
        videoView.seekTo(time);
    }

    private void applyVideoStatus(int commandId) {
        videoView.onControllerAction(commandId);
    }

    private void notifyCloseVideo() {
        Logger.d(tag, "notifyCloseAirPlayVideo: " + moduleId);
        if (videoView != null) {
            videoView.releasePlayer();
        }
    }

    private void notifyOpenVideo(String url, float position) {
        // The video view is created once and reused for later URLs; the mirror setup path removes
        // and destroys it again.
        if (videoView == null) {
            Logger.d(tag, "notifyOpenAirPlayVideo");
            videoView = new AirPlayVideoView(moduleContext, this);
            videoView.setListener(this);
            surfaceContainer.addView(videoView.getView());
        }
        Logger.d(tag, "notifyOpenAirPlayVideo url: " + url + " percentage: " + position);
        videoView.openVideo(url, position);
    }

    private void notifyTeardownMirror() {
        Logger.d(tag, "notifyTeardownAirPlayMirror: " + moduleId);
        // The texture view leaves the container before the mirror is destroyed. Once mirrorService
        // is null, onVideoReceive recycles incoming frames instead of decoding them.
        surfaceContainer.removeView(mirrorService.getTextureView());
        mirrorService.destroy();
        mirrorService = null;
    }

    private void notifySetupMirror() {
        Logger.d(tag, "notifySetupAirPlayMirror: " + moduleId);
        // Needs mirrorService to have been created by setupMirrorService first. The texture view
        // is created before it is fetched and added, and any video view is then removed so only
        // the mirror stays in the container.
        mirrorService.createTextureView(moduleContext);
        surfaceContainer.addView(mirrorService.getTextureView());
        removeVideoView();
    }

    private void removeVideoView() {
        if (videoView != null) {
            surfaceContainer.removeView(videoView.getView());
            videoView.destroy();
            videoView = null;
        }
    }

    /**
     * 设置镜像服务
     */
    public void setupMirrorService() {
        Logger.d(tag, "setupMirrorService: " + moduleId);
        // Assigned before the setup action goes out, since the setup handler reads it.
        mirrorService = new AirPlayMirrorView(moduleContext, audioDecoder, this, moduleId, this);
        handleAction(getSetupAction());
    }

    /**
     * 停止镜像服务
     */
    public void teardownMirrorService() {
        Logger.d(tag, "teardownMirrorService: " + moduleId);
        handleAction(getTeardownAction());
    }

    /**
     * 设置airtunes服务器
     */
    public void setupAirtunesService(AirtunesDataFormat dataFormat) {
        Logger.d(tag, "setupAirtunesService: " + dataFormat.getType());
        // Format type 0 selects decoder type 39 and any other type selects 0; sample rate and
        // channel count come straight from the format.
        int audioType = dataFormat.getType() == 0 ? 39 : 0;
        audioDecoder.configure(dataFormat.getSampleRate(), dataFormat.getChannel(), audioType);
        audioDecoder.start();
    }

    /**
     * 开始播放
     */
    public void openVideo(String apUrl, float apPosition) {
        handleAction(getOpenVideoAction(), apUrl, apPosition);
    }

    /**
     * 停止播放
     */
    public void closeVideo() {
        handleAction(getCloseVideoAction());
    }

    /**
     * 获取当前播放位置
     */
    public int getPosition() {
        int position = 0;
        if (videoView != null) {
            // Reads the position twice: once to push it to the view as progress through the
            // position action, and once for the return value. With no video view the result is 0.
            handleAction(getPositionAction(), videoView.getCurrentPosition());
            position = videoView.getCurrentPosition();
        }
        return position;
    }

    /**
     * 获取总时长
     */
    public int getDuration() {
        return videoView != null ? videoView.getDuration() : 0;
    }

    /**
     * 获取缓存进度
     */
    public int getBufferPercentage() {
        return videoView != null ? videoView.getBufferPercentage() : 0;
    }

    /**
     * 获取视频播放状态
     */
    public int getVideoState() {
        // Reports 4 when no video view exists.
        return videoView != null ? videoView.getPlayStatus() : 4;
    }

    /**
     * 设置视频播放状态
     */
    public void setVideoStatus(int status) {
        if (videoView != null) {
            handleAction(getSetStatusAction(), status);
        }
    }

    /**
     * 设置当前视频快进时间
     */
    public void seekTo(int time) {
        if (videoView != null) {
            handleAction(getSeekAction(), time);
        }
    }

    public void requestClose() {
        // requestStart sends the start action, which carries ACTION_AIRPLAY_END, so invoke ends
        // the session through onFinish(false, true).
        requestStart();
    }

    /**
     * 镜像投屏仅需要回调类型
     *
     * @param status
     * @param isByUser
     */
    private void reportResponse(int status, boolean isByUser) {
        // User closes report 2; otherwise the type is -1 after a decoder error and 1 in all other
        // cases. E.g. onError followed by onFinish(false, true) reports status 3 with type -1.
        int responseType = isByUser ? 2 : (hasError ? -1 : 1);
        Logger.d(tag, "AirPlayModule onAirPlayResponse status: " + status + " type: " + responseType);
        dispatchAction(createAction(AirplaySession.ACTION_AIRPLAY_STATUS_RESPONSE), status, responseType);
        // After the status report, messages buffered in the matching AirplaySession logic module
        // are released.
        dispatchBuffered();
    }

    @Override
    protected void onStart() {
        if (mirrorService != null) {
            mirrorService.onPause();
        }
        if (videoView != null) {
            videoView.onResume();
        }
    }

    @Override
    protected void onStop() {
        if (mirrorService != null) {
            mirrorService.refreshSurface();
        }
        if (videoView != null) {
            videoView.onAudioFocusChanged(visible);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (videoView != null) {
            videoView.pauseForUser();
        }
        if (mirrorService != null) {
            mirrorService.pauseAudio();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (videoView != null) {
            videoView.onScreenFocusChanged(started);
        }
        if (mirrorService != null) {
            mirrorService.resumeAudio(started);
        }
    }

    /**
     * 处理command
     */
    @Override
    public void onMessage(Message message) {
        // Any message reports status 1 as not user-initiated, so the type is 1, or -1 after an
        // error.
        reportResponse(1, false);
    }

    /**
     * 处理command
     *
     * @param message
     */
    @Override
    public void onCommand(Message message) {
        // Only command id 2 is acted on; it ends the session the same way requestClose does.
        if (message.getCommandId() == 2) {
            requestStart();
        }
    }

    /**
     * Without a mirror service, the frame is returned to VideoFramePool instead of being decoded.
     */
    public void onVideoReceive(Frame frame) {
        if (mirrorService != null) {
            mirrorService.onVideoReceive(frame);
        } else {
            Logger.f(tag, "onVideoReceive: " + moduleId + "mViEMediaCodecDecoder is null");
            VideoFramePool.recycle(frame);
        }
    }

    /**
     * 获取音频数据
     */
    public void onAudioReceive(Frame frame) {
        // Without a decoder, audio frames are handed back to PayloadPool.
        if (audioDecoder != null) {
            audioDecoder.inputAudioData(frame);
        } else {
            Logger.f(tag, "onAudioReceive: " + moduleId + "mAudioDecoder is null");
            PayloadPool.recycle(frame);
        }
    }

    /**
     * 发送动作
     *
     * @param action
     * @param args
     */
    @Override
    protected void handleAction(Event action, Object... args) {
        // Routes through ModuleRegistry under AirplaySession and this id instead of through
        // BaseModule's dispatcher.
        ModuleRegistry.getInstance().notifyListener(AirplaySession.class, moduleId, action, args);
    }

    /**
     * 接受action
     */
    @Override
    protected void registerListener() {
        // Registers in ModuleRegistry under AirplaySession; unregisterListener undoes both steps
        // with the same id.
        ModuleRegistry.getInstance().registerModule(AirplaySession.class, this);
        registerActions();
    }

    /**
     * 关闭监听器
     */
    @Override
    protected void unregisterListener() {
        ModuleRegistry.getInstance().unregisterModule(AirplaySession.class, moduleId);
        unregisterActions();
    }

    private void requestStart() {
        handleAction(getStartAction());
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void destroy() {
        // Releases the factory callback and the connection first, then the views and the decoder;
        // super.destroy runs last, which unregisters listeners and clears the dispatcher.
        // videoView and mirrorService keep their references after this.
        AirPlayServiceFactoryImpl.getInstance().unregisterCallback(moduleId);
        AirPlayHelper.getInstance().closeConnection(moduleId);
        if (videoView != null) {
            videoView.destroy();
        }
        if (mirrorService != null) {
            mirrorService.destroy();
        }
        releaseDecoder();
        rootView = null;
        super.destroy();
    }

    private void releaseDecoder() {
        if (audioDecoder != null) {
            audioDecoder.release();
        }
    }

    @Override
    public void onFinish(boolean isByUser, boolean animation) {
        Logger.d(tag, "onFinishFromServer");
        reportResponse(3, isByUser);
        // The activity is held weakly and may already be gone, in which case only the status
        // report happens.
        ScreenActivity activity = getActivity();
        if (activity != null) {
            activity.removeModule(this, animation);
        }
    }

    private void onMediaCodecError() {
        Logger.d(tag, "onMediaCodecError: " + moduleId);
        onFinish(false, true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_imageView) {
            // The close button reports as not user-initiated, so its type is 1, or -1 after an
            // error, never 2.
            onFinish(false, true);
        }
    }

    @Override
    public void updateSurface() {
        Logger.d(tag, "modifySurface");
        if (mirrorService != null) {
            // Uses the root view's layout params, so the view must already be attached with
            // params.
            mirrorService.setVideoSize(rootView.getLayoutParams().width, rootView.getLayoutParams().height);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onError(Exception e) {
        Logger.f(tag, "onError", e);
        // hasError is set before the error action goes out, so the onFinish it triggers reports
        // type -1.
        hasError = true;
        handleAction(getErrorAction());
    }

    @Override
    public void onNoFrame() {
        Logger.f(tag, "onOutputNoFrame");
        // When the decoder yields no output frame, a key frame is requested for this module
        // through AirPlayHelper.
        AirPlayHelper.getInstance().requestKeyFrame(moduleId);
    }

    @Override
    public void onPlaybackComplete() {
        Logger.d(tag, "onCompletion");
        onFinish(false, true);
    }

    @Override
    public void onPlaybackError(int what, int extra) {
    }

    @Override
    public void onBackPressed() {
        onFinish(false, true);
    }

    @Override
    public void onError(RuntimeException e) {
        // The cast selects the Exception overload; without it this call would recurse into itself.
        onError((Exception) e);
    }

    public boolean isPlaying() {
        // Returns the visible flag that BaseModule's pause and resume set.
        return visible;
    }
}
