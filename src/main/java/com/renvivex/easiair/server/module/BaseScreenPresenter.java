/*
 * Drives one shared-screen view on the receiving side. Protocol messages arrive through onMessage
 * and onCommand and become module actions via handleAction, which hands them to ModuleRegistry;
 * subscribed actions come back through invoke, which resizes or rotates the TextureView, toggles
 * touch passback or closes the module. Decoders are created on a start request and bound to the
 * SurfaceTexture once it is available, after which ports from ChannelManager and AudioServer are
 * gathered into one start response. Received frames feed the decoders, whose size and error
 * callbacks loop back as actions. destroy releases decoders, listeners and views, and stops the
 * shared UdpClient when no screen module remains.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.support.annotation.IdRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.screen.FullScreenRequest;
import com.renvivex.easiair.protocol.screen.PptStatusMessage;
import com.renvivex.easiair.protocol.screen.ScreenShareWindowDirection;
import com.renvivex.easiair.protocol.screen.TouchPassBack;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.decoder.AudioDecoder;
import com.renvivex.easiair.server.decoder.VideoDecoder;
import com.renvivex.easiair.server.device.Frame;
import com.renvivex.easiair.server.handler.RemoteControlHandler;
import com.renvivex.easiair.server.handler.ScreenModule;
import com.renvivex.easiair.server.connection.StatusListener;
import com.renvivex.easiair.server.net2.ChannelManager;
import com.renvivex.easiair.server.net2.AudioServer;
import com.renvivex.easiair.server.net2.UdpClient;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.FrameAnimationView;
import com.renvivex.easiair.server.view.RemoteTouchView;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

/**
 * Presenter for one shared screen. It inflates the module_screen layout and feeds video and audio
 * decoders onto a TextureView. It relays touch passback and reports start, stop and resolution
 * through dispatched actions. Subclasses supply initTypeViews and the PPT controls.
 */
public abstract class BaseScreenPresenter extends BaseModule implements TextureView.SurfaceTextureListener,
        View.OnClickListener, Callback2, AudioDecoder.ErrorListener, VideoDecoder.FrameListener,
        StatusListener {

    private static final int STATE_IDLE = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_STREAMING = 3;
    private static final int STATE_STOPPED = 4;
    /**
     * Passed to AudioDecoder.configure in initAudioDecoder.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 2;
    private VideoDecoder videoDecoder;
    private AudioDecoder audioDecoder;
    private TextureView textureView;

    /**
     * orientation, h264Width and h264Height hold the last values given to changeSurfaceView, so
     * updateSurface and a later orientation change can recompute the layout with the other values
     * unchanged.
     */
    private int orientation;
    private int h264Width;
    private int h264Height;
    /**
     * The first fill request only records fillWindow; every later one also calls updateSurface.
     */
    private boolean firstFill = true;

    private View rootView;

    private static final int ORIENTATION_DEFAULT = 0;
    /**
     * Sequence of the last touch passback request, echoed in each touch response that
     * sendTuioResponse dispatches.
     */
    private int touchSequence;

    private static final int ORIENTATION_LANDSCAPE = 1;
    /**
     * Both stay 0 until the matching server reports a bound port; sendStreamInfo waits until both
     * are nonzero.
     */
    private int videoPort;
    private int audioPort;
    /**
     * Created on the first touch passback open and null before that, which changeTouchView and
     * onCloseTuio check.
     */
    private RemoteTouchView touchView;
    private FrameLayout surfaceContainer;
    private boolean fillWindow;
    /**
     * Set by either error callback; it turns a local stop into a -1 stop response.
     */
    private boolean hasError;
    private FrameAnimationView loadingView;
    /**
     * Cleared in onStart and when the texture is destroyed; onStop rebinds the kept surfaceTexture
     * only while this is false.
     */
    private boolean surfaceAvailable;
    private boolean firstFrame = true;

    /**
     * Last PPT state reported by the sender; isPptMode also requires fullScreen.
     */
    private boolean pptMode;
    private SurfaceTexture surfaceTexture;
    protected View keyboardView;
    protected ImageView closeImage;
    protected ImageView exitPptImage;
    protected ImageView pptBackwardImage;
    protected ImageView pptForwardImage;


    /**
     * A port may arrive after the start request. sendStreamInfo dispatches only once both ports
     * are nonzero.
     */
    private StatusListener videoPortListener = new StatusListener() {
        @Override
        public void onStateChanged(int state) {
            videoPort = state;
            sendStreamInfo();
        }
    };

    private StatusListener audioPortListener = new StatusListener() {
        @Override
        public void onStateChanged(int state) {
            audioPort = state;
            sendStreamInfo();
        }
    };

    /**
     * initView calls the abstract initTypeViews from this constructor, so a subclass's override
     * runs before that subclass's own field initializers.
     */
    public BaseScreenPresenter(Context context, String id, byte type) {
        super(ScreenModule.class, context, id, type);
        initView(context);
    }

    /**
     * Registers this presenter as the decoder's listener; the decoder is configured and started
     * only later, in bindSurface or resetDecoder.
     */
    private void initVideoDecoder() {
        videoDecoder = new VideoDecoder();
        videoDecoder.setListener(this);
        videoDecoder.setLogTag(moduleId);
    }

    /**
     * Unlike the video decoder, this one is configured at once; it is started only through
     * startDecoding.
     */
    private void initAudioDecoder() {
        audioDecoder = new AudioDecoder();
        audioDecoder.setErrorListener(this);
        audioDecoder.configure(SAMPLE_RATE, CHANNEL_COUNT, 2);
    }

    /**
     * Runs from the constructor, so every view field is found before initTypeViews runs at the
     * end, which relies on keyboardView and the PPT images being set. findView needs rootView, so
     * the inflate must come first.
     */
    private void initView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.module_screen, null);
        loadingView = (FrameAnimationView) rootView.findViewById(R.id.loading_view);
        surfaceContainer = (FrameLayout) rootView.findViewById(R.id.surface_container);
        textureView = (TextureView) rootView.findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
        keyboardView = findView(R.id.keyboard);
        keyboardView.setOnClickListener(this);
        closeImage = (ImageView) rootView.findViewById(R.id.close_imageView);
        closeImage.setOnClickListener(this);
        exitPptImage = (ImageView) rootView.findViewById(R.id.exit_ppt_imageView);
        exitPptImage.setOnClickListener(this);
        pptBackwardImage = (ImageView) rootView.findViewById(R.id.ppt_backward_imageView);
        pptBackwardImage.setOnClickListener(this);
        pptForwardImage = (ImageView) rootView.findViewById(R.id.ppt_forward_imageView);
        pptForwardImage.setOnClickListener(this);
        initBubble();
        initTypeViews();
    }

    protected View findView(@IdRes int id) {
        return rootView.findViewById(id);
    }

    protected abstract void initTypeViews();

    /**
     * Subscribes to the nine actions that invoke branches on; this list must match
     * unregisterEventsInternal and the branches in invoke.
     */
    private void registerEventsInternal() {
        subscribeActions(this, getStopResponseEvent(), getDirectionEvent(), getTouchPassBackEvent(), getFillEvent(),
                getOutputFormatEvent(), getErrorEvent(), getRemoteControlEvent(), getHideLoadingEvent(),
                getPptModeEvent());
    }

    private void unregisterEventsInternal() {
        unsubscribe(getStopResponseEvent(), getDirectionEvent(), getTouchPassBackEvent(), getFillEvent(),
                getOutputFormatEvent(), getErrorEvent(), getRemoteControlEvent(), getHideLoadingEvent(),
                getPptModeEvent());
    }

    /**
     * Each getter builds a new Event with createAction, so invoke's equals checks rely on Event
     * equality rather than identity.
     */
    private Event getStopResponseEvent() {
        return createAction(ScreenModule.actionScreenCommandStop);
    }

    private Event getTouchPassBackEvent() {
        return createAction(ScreenModule.actionScreenTuioRequest);
    }

    private Event getDirectionEvent() {
        return createAction(ScreenModule.actionScreenOrientationChanged);
    }

    private Event getFillEvent() {
        return createAction(ScreenModule.actionFillWindow);
    }

    private Event getOutputFormatEvent() {
        return createAction(ScreenModule.actionOutputFormatChange);
    }

    private Event getErrorEvent() {
        return createAction(ScreenModule.actionMediaCodecError);
    }

    private Event getRemoteControlEvent() {
        return createAction(RemoteControlHandler.ACTION_CONTROL_RESPONSE);
    }

    private Event getHideLoadingEvent() {
        return createAction(ScreenModule.actionHideLoadingView);
    }

    private Event getPptModeEvent() {
        return createAction(ScreenModule.actionPptMode);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void invoke(Event action, Object... args) {
        // Actions are ignored while context is null.
        if (context == null) {
            return;
        }
        // args are read by position: the direction and touch actions carry the message object,
        // fill carries one Integer, and output format carries width then height.
        if (action.equals(getStopResponseEvent())) {
            handleStopResponse();
        } else if (action.equals(getDirectionEvent())) {
            onOrientationChanged((ScreenShareWindowDirection) args[0]);
        } else if (action.equals(getTouchPassBackEvent())) {
            onTuioRequest((TouchPassBack) args[0]);
        } else if (action.equals(getFillEvent())) {
            onFillWindow(((Integer) args[0]).intValue());
        } else if (action.equals(getOutputFormatEvent())) {
            // A new decoded size keeps the current orientation and is fitted into the root view's
            // layout-param size.
            changeSurfaceView(orientation, ((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(),
                    this.rootView.getLayoutParams().width, this.rootView.getLayoutParams().height);
        } else if (action.equals(getErrorEvent())) {
            closeScreen();
        } else if (action.equals(getRemoteControlEvent())) {
            onRemoteControlResponse((RemoteControlResponse) args[0]);
        } else if (action.equals(getHideLoadingEvent())) {
            hideLoading();
        } else if (action.equals(getPptModeEvent())) {
            onScreenChanged();
        }
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void onRemoteControlResponse(RemoteControlResponse resp) {
        // Result type 1 counts as success: the returned port goes to the touch view and 1 is
        // reported; any other result reports -100.
        if (resp.getResultType() != 1) {
            Logger.debug(tag, "onRemoteControlResponse not success, failReason: " + resp.getFailReason());
            sendTuioResponse(-100);
        } else {
            touchView.setTouchPort(resp.getPort());
            sendTuioResponse(1);
        }
    }

    /**
     * Values other than 0 and 1 leave fillWindow as it was but still count as the first fill.
     */
    private void onFillWindow(int fill) {
        Logger.debug(tag, "onFillWindow: " + fill);
        if (fill == 0) {
            this.fillWindow = false;
        } else if (fill == 1) {
            this.fillWindow = true;
        }
        if (!this.firstFill) {
            updateSurface();
        }
        this.firstFill = false;
    }


    @Override
    public void onMessage(Message message) {
        // Every message that arrives here is treated as a start request.
        onScreenRequestStart(message);
    }


    @Override
    public void onCommand(Message message) {
        // Command 3 stops, 4 changes orientation, 6 toggles touch passback, 7 sets fill and 9
        // updates PPT state; other ids are ignored. Each branch casts the message to the matching
        // protocol type.
        switch (message.getCommandId()) {
            case 3:
                onScreenStop();
                return;
            case 4:
                onDirectionRequest(message);
                return;
            case 6:
                onTouchPassBackRequest(message);
                return;
            case 7:
                onFullScreen(message);
                return;
            case 9:
                onPptStatus(message);
                return;
            default:
                return;
        }
    }

    /**
     * Stores the flag, then posts the PPT action so invoke shows or hides the controls through
     * onScreenChanged.
     */
    private void onPptStatus(Message message) {
        pptMode = ((PptStatusMessage) message).getPptMode();
        handleAction(getPptModeEvent());
    }

    /**
     * The message sequence becomes requestSequence and is echoed in the start response. With the
     * surface already up, the existing decoders are restarted. Otherwise they are created here and
     * bound later in onSurfaceTextureAvailable.
     */
    private void onScreenRequestStart(Message message) {
        Logger.debug(this.tag, "onScreenRequestStart");
        this.requestSequence = message.getSequence();
        if (textureView.isAvailable()) {
            resetDecoder();
            initStreamPorts();
        } else {
            initAudioDecoder();
            initVideoDecoder();
        }
    }

    /**
     * Used when a start request arrives with the surface already live: video restarts at the 1080
     * by 1920 configuration, audio is paused and then started again only if startDecoding allows.
     */
    private void resetDecoder() {
        Logger.debug(this.tag, "resetDecoder");
        this.videoDecoder.stop();
        this.videoDecoder.configure(1080, 1920);
        this.videoDecoder.start();
        this.audioDecoder.pause();
        startDecoding();
    }

    private void onFullScreen(Message message) {
        FullScreenRequest fullScreenRequest = (FullScreenRequest) message;
        handleAction(getFillEvent(), Integer.valueOf(fullScreenRequest.getFill()));
    }

    /**
     * Removes the device message first, then posts the stop action, whose handling removes this
     * module from the activity.
     */
    private void onScreenStop() {
        stopScreenSharing();
        handleAction(getStopResponseEvent());
    }

    private void onDirectionRequest(Message message) {
        handleAction(getDirectionEvent(), new Object[]{(ScreenShareWindowDirection) message});
    }

    /**
     * touchSequence is stored before the action is posted, so the response sent while handling it
     * echoes this request.
     */
    private void onTouchPassBackRequest(Message message) {
        TouchPassBack touchPassBack = (TouchPassBack) message;
        this.touchSequence = touchPassBack.getSequence();
        handleAction(getTouchPassBackEvent(), new Object[]{touchPassBack});
    }

    /**
     * Keeps the last decoded size and takes the parent size from the root view's measured size,
     * whereas updateSurface uses its layout params.
     */
    private void onOrientationChanged(ScreenShareWindowDirection windowDirection) {
        Logger.debug(this.tag, "onCameraOrientationChanged: " + windowDirection.getOrientation());
        changeSurfaceView(windowDirection.getOrientation(), this.h264Width, this.h264Height,
                rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
    }

    /**
     * Order matters: the texture is sized, rotated and laid out before changeTouchView copies the
     * texture's new params to the touch view.
     */
    private void changeSurfaceView(int orientation, int h264Width, int h264Height, int parentWidth, int parentHeight) {
        Logger.debug(this.tag, "changeSurfaceView orientation: " + orientation + ", h264Width:" + h264Width
                + ", h264Height:" + h264Height + ", parentWidth:" + parentWidth + ", parentHeight:"
                + parentHeight);
        this.orientation = orientation;
        this.h264Width = h264Width;
        this.h264Height = h264Height;
        setSurfaceSize(orientation, h264Width, h264Height, parentWidth, parentHeight);
        setRotation(orientation);
        textureView.requestLayout();
        changeTouchView(orientation);
    }

    private void setSurfaceSize(int orientation, int h264Width, int h264Height, int parentWidth, int parentHeight) {
        int width;
        int height;
        // The params object is changed in place; the requestLayout in changeSurfaceView applies
        // it.
        FrameLayout.LayoutParams textureViewParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
        // Only a full-screen parent in orientation 1 or 2 with fill enabled takes the parent's size as is
        if (!this.fillWindow || parentWidth != SystemUtil.getScreenWidth()
                || parentHeight != SystemUtil.getScreenHeight()
                || !(orientation == 1 || orientation == 2)) {
            // Orientations other than 1 and 2 swap the parent's width and height in the scaleSize
            // calls; of those, 3 and 4 are the ones setRotation turns by 90 degrees.
            if (orientation == 1 || orientation == 2) {
                width = SystemUtil.scaleSize(parentWidth, parentHeight, h264Width, h264Height);
                height = SystemUtil.scaleSize(parentHeight, parentWidth, h264Height, h264Width);
            } else {
                width = SystemUtil.scaleSize(parentHeight, parentWidth, h264Width, h264Height);
                height = SystemUtil.scaleSize(parentWidth, parentHeight, h264Height, h264Width);
            }
            textureViewParams.width = width;
            textureViewParams.height = height;
            Logger.debug(this.tag, "setSurfaceSize viewWidth: " + width + ", viewHeight:" + height);
            return;
        }
        textureViewParams.width = parentWidth;
        textureViewParams.height = parentHeight;
    }

    private void setRotation(int orientation) {
        // Orientation 1 and any unlisted value keep 0; for example orientation 2 turns the view
        // upside down with -180, 3 gives -90 and 4 gives 90.
        int rotation = 0;
        switch (orientation) {
            case 2:
                rotation = -180;
                break;
            case 3:
                rotation = -90;
                break;
            case 4:
                rotation = 90;
                break;
        }
        textureView.setRotation(rotation);
    }

    /**
     * Does nothing until touch passback has been opened once.
     */
    private void changeTouchView(int orientation) {
        if (this.touchView != null) {
            FrameLayout.LayoutParams textureViewParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            FrameLayout.LayoutParams touchViewParams = (FrameLayout.LayoutParams) touchView.getLayoutParams();
            // Orientations 3 and 4 are rotated by 90 degrees, so the touch area swaps width and height
            if (orientation == 3 || orientation == 4) {
                touchViewParams.width = textureViewParams.height;
                touchViewParams.height = textureViewParams.width;
            } else {
                touchViewParams.width = textureViewParams.width;
                touchViewParams.height = textureViewParams.height;
            }
            Logger.debug(this.tag, "changeTouchView width: " + touchViewParams.width);
            Logger.debug(this.tag, "changeTouchView height: " + touchViewParams.height);
            touchView.requestLayout();
        }
    }

    /**
     * Toggle 1 opens passback and enables the keyboard button, 0 closes it and disables the
     * button; any other toggle changes nothing and sends no response.
     */
    private void onTuioRequest(TouchPassBack touchPassBack) {
        Logger.debug(tag, "onTUIORequest");
        if (touchPassBack.getToggle() == 1) {
            onOpenTuio();
            keyboardView.setEnabled(true);
        } else if (touchPassBack.getToggle() == 0) {
            onCloseTuio();
            keyboardView.setEnabled(false);
        }
    }

    /**
     * Keeps the touch view in place and only stops it sending data, so a later open reuses it.
     */
    private void onCloseTuio() {
        Logger.debug(tag, "onCloseTUIO");
        if (touchView != null) {
            touchView.setSendTUIOData(false);
        }
        sendTuioResponse(1);
    }

    /**
     * The first open creates the touch view and then requests a port once UdpClient is bound;
     * later opens re-enable sending and request a port again. The response for an open is sent
     * from onRemoteControlResponse.
     */
    private void onOpenTuio() {
        Logger.debug(tag, "onOpenTUIO");
        if (touchView == null) {
            initTouchView();
            startUdpClient();
        } else {
            touchView.setSendTUIOData(true);
            requestTuioPort();
        }
    }

    private void startUdpClient() {
        // When not yet bound, this presenter becomes a UdpClient listener and its onStateChanged
        // requests the port.
        if (UdpClient.getSingleton().isBound()) {
            requestTuioPort();
        } else {
            UdpClient.getSingleton().addListener(this);
            UdpClient.getSingleton().start();
        }
    }

    /**
     * The touch view is centred over the video at the texture's measured size; orientation changes
     * later resize it in changeTouchView.
     */
    private void initTouchView() {
        Logger.debug(this.tag, "init TouchView");
        touchView = new RemoteTouchView(context, moduleId);
        FrameLayout.LayoutParams touchViewParams = new FrameLayout.LayoutParams(textureView.getMeasuredWidth(),
                textureView.getMeasuredHeight());
        touchViewParams.gravity = Gravity.CENTER;
        surfaceContainer.addView(touchView, touchViewParams);
    }

    /**
     * Payload is module type, touchSequence and the result, which the callers here pass as 1 or
     * -100.
     */
    private void sendTuioResponse(int result) {
        Logger.debug(this.tag, "onTUIOResponse");
        dispatchAction(createAction(ScreenModule.actionTuioResponse), Byte.valueOf(getModuleType()),
                Integer.valueOf(this.touchSequence), Integer.valueOf(result));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.debug(this.tag, "onSurfaceTextureAvailable");
        this.surfaceTexture = surfaceTexture;
        surfaceAvailable = true;
        bindSurface(surfaceTexture);
        startDecoding();
        initStreamPorts();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.debug(this.tag, "onSurfaceTextureSizeChanged width: " + width + " ,height: " + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Logger.debug(this.tag, "onSurfaceTextureDestroyed");
        this.surfaceTexture = null;
        surfaceAvailable = false;
        return false;
    }

    /**
     * Stops video and pauses audio without releasing either; onStart calls this.
     */
    public void resetDecoders() {
        this.videoDecoder.stop();
        this.audioDecoder.pause();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * A port of 0 means that server is not bound yet. That side gets a listener and its server is
     * started, and the start response waits for both ports.
     */
    private void initStreamPorts() {
        this.videoPort = ChannelManager.getInstance().getPort();
        this.audioPort = AudioServer.getInstance().getPort();
        sendStreamInfo();
        if (this.videoPort == 0) {
            ChannelManager.getInstance().addStatusListener(this.videoPortListener);
            ChannelManager.getInstance().start();
        }
        if (this.audioPort == 0) {
            AudioServer.getInstance().addStatusListener(this.audioPortListener);
            AudioServer.getInstance().start();
        }
    }

    /**
     * Sends the start response as (type, requestSequence, 1, videoPort, audioPort), then the view resolution,
     * then flushes buffered dispatches.
     */
    private void sendStreamInfo() {
        if (this.videoPort != 0 && this.audioPort != 0) {
            dispatchAction(createAction(ScreenModule.actionScreenStartResponse), Byte.valueOf(getModuleType()),
                    Integer.valueOf(this.requestSequence), Integer.valueOf(1), Integer.valueOf(this.videoPort),
                    Integer.valueOf(this.audioPort));
            sendResolution(this.rootView.getMeasuredWidth(), this.rootView.getMeasuredHeight());
            dispatchBuffered();
        }
    }

    /**
     * The loading view is hidden on the first frame only. Without a video decoder the frame goes
     * back to VideoFramePool instead.
     */
    public void onVideoReceive(Frame frame) {
        if (firstFrame) {
            firstFrame = false;
            handleAction(getHideLoadingEvent());
        }
        if (this.videoDecoder != null) {
            this.videoDecoder.inputVideoData(frame);
        } else {
            Logger.error(this.tag, "onVideoReceive: " + this.moduleId + "mViEMediaCodecDecoder is null");
            VideoFramePool.recycle(frame);
        }
    }

    /**
     * Without an audio decoder the frame goes back to PayloadPool.
     */
    public void onAudioReceive(Frame frame) {
        if (this.audioDecoder != null) {
            this.audioDecoder.inputAudioData(frame);
        } else {
            Logger.error(this.tag, "onAudioReceive: " + this.moduleId + "mAudioDecoder is null");
            PayloadPool.recycle(frame);
        }
    }

    /**
     * Module type 6 selects the mirroring analytics event in onFinish.
     */
    private boolean isMirroringMode() {
        return getModuleType() == 6;
    }

    @Override
    public void onFinish(boolean fromServer, boolean sendCloseToServer) {
        int closeType;
        Logger.debug(this.tag, "onFinishFromServer");
        stopScreenSharing();
        sendScreenStopResponse(fromServer);
        ScreenActivity screenActivity = getActivity();
        if (screenActivity != null) {
            screenActivity.removeModule(this, sendCloseToServer);
        }
        if (fromServer) {
            closeType = 2;
        } else {
            closeType = 1;
        }
        if (isMirroringMode()) {
            AnalyticsUtil.logEventLabelValue("server_screen_mirroring_close", "close_type", Integer.valueOf(closeType));
        } else {
            AnalyticsUtil.logEventLabelValue("server_camera_close", "close_type", Integer.valueOf(closeType));
        }
    }

    public void stopScreenSharing() {
        // Type 7 removes the type-7 device message; every other type removes type 6.
        if (getModuleType() == 7) {
            DeviceManager.getInstance().removeDeviceMessage(this.moduleId, (byte) 7);
        } else {
            DeviceManager.getInstance().removeDeviceMessage(this.moduleId, (byte) 6);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_imageView:
                onFinish(false, true);
                return;
            case R.id.keyboard:
                openKeyboard();
                return;
            case R.id.exit_ppt_imageView:
                exitPpt();
                return;
            case R.id.ppt_backward_imageView:
                previousPptPage();
                return;
            case R.id.ppt_forward_imageView:
                nextPptPage();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onScreenChanged() {
        if (isPptMode()) {
            showPptControls();
        } else {
            hidePptControls();
        }
    }

    protected void hidePptControls() {
    }

    protected void showPptControls() {
    }

    /**
     * Controls show only when both the base fullScreen flag and the sender's PPT flag are set.
     */
    public boolean isPptMode() {
        return this.fullScreen && this.pptMode;
    }

    // 0: exit the presentation, 1: previous page, 2: next page
    public void sendPptPage(int action) {
        dispatchAction(createAction(ScreenModule.actionPptOperate), Byte.valueOf(getModuleType()),
                Integer.valueOf(action));
    }

    private void nextPptPage() {
        sendPptPage(2);
    }

    private void previousPptPage() {
        sendPptPage(1);
    }

    /**
     * pptMode is cleared locally right after sending, so the controls hide without waiting for the
     * sender's next status.
     */
    private void exitPpt() {
        sendPptPage(0);
        this.pptMode = false;
        onScreenChanged();
    }

    private void openKeyboard() {
        dispatchAction(createAction(ScreenModule.actionKeyboard), Byte.valueOf(getModuleType()));
    }

    private void closeScreen() {
        onFinish(false, true);
    }

    /**
     * Video is configured at 1080 by 1920 and started on this surface; the size used for layout
     * comes later through the output-format action.
     */
    private void bindSurface(SurfaceTexture surfaceTexture) {
        videoDecoder.setSurfaceTexture(surfaceTexture);
        videoDecoder.configure(1080, 1920);
        videoDecoder.start();
    }

    @Override
    protected void onStart() {
        resetDecoders();
        surfaceAvailable = false;
    }

    @Override
    protected void onStop() {
        Logger.debug(tag, "onActivityResume: " + surfaceAvailable);
        if (surfaceTexture != null && !surfaceAvailable) {
            bindSurface(surfaceTexture);
            startDecoding();
            initStreamPorts();
        }
    }

    /**
     * Starts only the audio decoder, and only while the base visible flag is false.
     */
    private void startDecoding() {
        if (!this.visible) {
            this.audioDecoder.start();
        }
    }

    @Override
    public void pause() {
        // Audio is paused after the base pause; the video decoder is left as it is.
        super.pause();
        this.audioDecoder.pause();
    }

    @Override
    public void resume() {
        super.resume();
        // Audio starts again through startDecoding only while the base started flag is false.
        if (!this.started) {
            startDecoding();
        }
    }

    @Override
    public void updateSurface() {
        Logger.debug(this.tag, "modifySurface");
        changeSurfaceView(this.orientation, this.h264Width, this.h264Height, this.rootView.getLayoutParams().width,
                this.rootView.getLayoutParams().height);
        sendResolution(this.rootView.getLayoutParams().width, this.rootView.getLayoutParams().height);
    }

    @Override
    protected void handleAction(Event action, Object... args) {
        ModuleRegistry.getInstance().notifyListener(ScreenModule.class, this.moduleId, action, args);
    }

    @Override
    protected void registerListener() {
        ModuleRegistry.getInstance().registerModule(ScreenModule.class, this);
        registerEventsInternal();
    }

    @Override
    protected void unregisterListener() {
        ModuleRegistry.getInstance().unregisterModule(ScreenModule.class, this.moduleId);
        unregisterEventsInternal();
    }

    private void sendResolution(int width, int height) {
        Logger.debug(this.tag, "sendResolution width: " + width + ", height:" + height);
        dispatchAction(createAction(ScreenModule.actionSendResolution), Byte.valueOf(getModuleType()),
                Integer.valueOf(width), Integer.valueOf(height));
    }

    /**
     * Removes this module from the activity, asking for a close to be sent.
     */
    private void handleStopResponse() {
        Logger.debug(this.tag, "onStopResponse");
        ScreenActivity screenActivity = getActivity();
        if (screenActivity != null) {
            screenActivity.removeModule(this, true);
        }
    }

    @Override
    public void destroy() {
        releaseDecoders();
        ChannelManager.getInstance().closeChannelById(this.moduleId);
        ChannelManager.getInstance().removeStatusListener(this.videoPortListener);
        AudioServer.getInstance().removeStatusListener(this.audioPortListener);
        UdpClient.getSingleton().removeListener(this);
        unregisterTuioPort();
        this.textureView = null;
        this.touchView = null;
        this.rootView = null;
        super.destroy();
        if (ModuleRegistry.getInstance().hasNoModule(ScreenModule.class)) {
            UdpClient.getSingleton().stop();
        }
    }

    private void releaseDecoders() {
        if (this.videoDecoder != null) {
            this.videoDecoder.release();
        }
        if (this.audioDecoder != null) {
            this.audioDecoder.release();
        }
    }

    // 2: stopped by the remote side, -1: stopped after a decoder error, 1: stopped locally
    private void sendScreenStopResponse(boolean remoteStop) {
        int error;
        if (remoteStop) {
            error = 2;
        } else if (this.hasError) {
            error = -1;
        } else {
            error = 1;
        }
        Logger.debug(this.tag, "onScreenStopResponse: " + error);
        dispatchAction(createAction(ScreenModule.actionScreenStopResponse), Byte.valueOf(getModuleType()),
                Integer.valueOf(error));
    }

    @Override
    public void onSizeChanged(int width, int height) {
        Logger.debug(tag, "onOutputFormatChange width:" + width + ", height:" + height);
        handleAction(getOutputFormatEvent(), Integer.valueOf(width), Integer.valueOf(height));
    }

    @Override
    public void onError(Exception exception) {
        Logger.error(this.tag, "onError", exception);
        hasError = true;
        handleAction(getErrorEvent());
    }

    @Override
    public void onNoFrame() {
        Logger.debug(tag, "onOutputNoFrame");
        sendResolution(rootView.getLayoutParams().width, rootView.getLayoutParams().height);
    }

    @Override
    public void onError(RuntimeException e) {
        Logger.error(this.tag, "onError", e);
        hasError = true;
        handleAction(getErrorEvent());
    }

    @Override
    public void onStateChanged(int state) {
        Logger.debug(this.tag, "onComplete: " + state);
        requestTuioPort();
    }

    /**
     * moduleId is registered with RemoteControlHandler on EventBus before the request is
     * dispatched; the answer returns as the control response action handled in
     * onRemoteControlResponse.
     */
    private void requestTuioPort() {
        Logger.debug(this.tag, "onRequestTUIOPort");
        EventBus.getInstance().registerModule(RemoteControlHandler.class, this.moduleId);
        dispatchAction(createAction(RemoteControlHandler.ACTION_CONTROL_REQUEST));
    }

    /**
     * Called from destroy to undo the registration made in requestTuioPort.
     */
    private void unregisterTuioPort() {
        EventBus.getInstance().unregisterModule(RemoteControlHandler.class, this.moduleId);
    }
}
