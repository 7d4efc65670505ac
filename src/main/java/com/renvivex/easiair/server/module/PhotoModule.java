/*
 * Shows one image sent by a remote device and keeps its zoom and rotation in step with that
 * device. A show request builds an HTTP address from the module id, port and path, then downloads
 * the file. The download callbacks are posted onto uiHandler, and Glide decodes the file into the
 * zoomable view. Every callback is checked against loadKey, so results from an older request are
 * dropped. Remote stop, scale and rotate commands go out as events through handleAction, and
 * invoke handles the events subscribed in registerListener. Local button and gesture zooms are
 * sent back to the client as actionScaleToClient.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.image.ImageRotateBase;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.ImageModule;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.HttpUtil;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.PhotoToolView;
import com.renvivex.easiair.server.view.RoundProgressBar;
import com.renvivex.easiair.server.view.ZoomImageView;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

import java.io.File;

/**
 * 图片相关操作处理module
 *
 */
public class PhotoModule extends BaseModule implements Callback2, HttpUtil.ResultListener<File>, ZoomImageView.OnScaleListener {
    /**
     * Progress runs from 0 to this value; onImageLoaded sets the bar to it when decoding succeeds.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * Each enlarge or reduce press changes the scale by this amount, so 1.0 becomes 1.1 or 0.9.
     */
    private static final double ZOOM_STEP = 0.1;
    private View rootView;
    private ZoomImageView imageView;
    private RoundProgressBar progressBar;
    /**
     * uri is the request path echoed in load and scale responses; url is the encoded download
     * address; md5 is passed with it to downloadByUrl.
     */
    private String uri;
    private String url;
    private String md5;

    /**
     * Normalized focus point (0 to 1) used by button zooms and reported to the client; it is reset
     * to 0.5 per request and updated by remote scale commands and by gestures.
     */
    private double centerX;
    private double centerY;

    private PhotoToolView toolView;

    /**
     * Holds the constructor index plus one and is compared with the window count in resetImage.
     */
    private int index;
    /**
     * Created on the thread that constructs the module; download callbacks post their view work
     * here.
     */
    private Handler uiHandler = new Handler();

    private String loadKey;

    /**
     * Taken from the request and raised to 2.1 by applyZoomLimits when it is 2 or less.
     */
    private double maxZoomIn;

    /**
     * Registers for download callbacks before any request arrives; the type byte 9 matches the one
     * cleared in removeDeviceMessage.
     */
    public PhotoModule(Context context, String moduleId, int index) {
        super(ImageModule.class, context, moduleId, (byte) 9);
        this.index = index + 1;
        // 注册图片下载监听器
        HttpUtil.addDownloadListener(this);
        initViews(context);
    }

    private void initViews(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.module_photo, null);
        progressBar = (RoundProgressBar) rootView.findViewById(R.id.photo_progressBar);
        progressBar.setMax(MAX_PROGRESS);
        imageView = (ZoomImageView) rootView.findViewById(R.id.activity_photo_imageView);
        imageView.setOnScaleListener(this);

        toolView = (PhotoToolView) rootView.findViewById(R.id.photo_tool_view);
        initBubble();
        // The close button calls onFinish with sendMessage false, which logs close_type 1. Rotate
        // only turns the image locally, while enlarge and reduce also notify the client.
        toolView.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.close_imageView:
                        onFinish(false, true);
                        break;
                    case R.id.rotate_imageView:
                        rotateClockwise();
                        break;
                    case R.id.enlarge_imageView:
                        enlargeImage();
                        break;
                    case R.id.reduce_imageView:
                        reduceImage();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Hides and zeroes the bar and disables touch and tool buttons until onImageLoaded turns them
     * back on. applyRequest must run before requestDownload, because the download reads url, md5
     * and loadKey.
     */
    private void prepareRequest(ImageShowRequest request) {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        imageView.setTouchable(false);
        toolView.setOptionViewsEnable(false);
        applyRequest(request);
        requestDownload();
    }

    private void requestDownload() {
        // 清理上一张没有加载成功的图片
        cancelGlideRequest();

        // The Event carries loadKey so that onResult, onError and onProgress can match it.
        HttpUtil.downloadByUrl(new Event(loadKey), SystemUtil.getImgDir(), md5, url);
    }

    /**
     * The image is decoded at screen size, with both the memory cache and the disk cache turned
     * off.
     */
    private void loadImage(Event action, File file) {
        Logger.d(tag, "loadImage action:" + action.getAction());
        // glide 加载图片
        Glide.with(context)
                .load(file)
                .listener(new ImageLoadListener(action))
                .override(SystemUtil.getScreenWidth(), SystemUtil.getScreenHeight()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    private void onImageLoaded(Event action) {
        if (action.equals(loadKey)) {
            Logger.d(tag, "onLoadSuccess action:" + action.getAction());
            // Reports success with code 1, an empty message, the uri and the request sequence.
            dispatchAction(createAction(ImageModule.actionLoadResponse), 1, "", uri, requestSequence);
            progressBar.setProgress(MAX_PROGRESS);
            progressBar.setVisibility(View.INVISIBLE);
            imageView.setTouchable(true);
            toolView.setOptionViewsEnable(true);
        }
    }

    private void applyRequest(ImageShowRequest request) {
        requestSequence = request.getSequence();
        md5 = request.getMd5();
        // The port is masked with 0xFFFF to give an unsigned 16-bit value, so -1 becomes 65535.
        String url = "http://" + moduleId + ":" + (request.getPort() & 0xFFFF) + "/" + request.getUri();
        uri = request.getUri();
        // 对整个url编码后再还原 ':' 和 '/'
        this.url = Uri.encode(url).replace("%3A", ":").replace("%2F", "/");
        Logger.d(tag, "URL:" + this.url + ", MD5:" + md5);
        loadKey = requestSequence + "-" + this.url;

        centerX = 0.5f;
        centerY = 0.5f;
        maxZoomIn = request.getMaxZoomIn();
        //如果最大放大倍数不大于2 则设为2.1
        applyZoomLimits();
    }

    /**
     * With a requested 1.5, max becomes 2.1 and mid 1.05; with 4, max stays 4 and mid is 2.
     */
    private void applyZoomLimits() {
        if (maxZoomIn <= 2) {
            maxZoomIn = 2.1;
        }
        Logger.d(tag, "maxZoomIn:" + maxZoomIn);
        imageView.setMaxScale((float) maxZoomIn);
        imageView.setMidScale((float) (maxZoomIn / 2));
    }

    /**
     * Every incoming message is treated as an ImageShowRequest.
     */
    @Override
    public void onMessage(com.renvivex.easiair.protocol.Message message) {
        showPhoto((ImageShowRequest) message);
    }

    @Override
    public void onCommand(Message command) {
        // Command ids 2, 4 and 5 mean stop, scale and rotate; any other id is ignored, and each
        // cast assumes the matching command type.
        switch (command.getCommandId()) {
            case 2:
                stopPhoto();
                break;
            case 4:
                onScale((ImageScaleBase) command);
                break;
            case 5:
                onRotate((ImageRotateBase) command);
                break;
            default:
                break;
        }
    }

    /**
     * 开始显示图片。
     */
    private void showPhoto(ImageShowRequest request) {
        Logger.d(tag, "onPhotoRequest");
        prepareRequest(request);
        // The acknowledgement is sent as soon as the download has started, so it always comes
        // before the load response.
        dispatchAction(createAction(ImageModule.actionResponse),
                requestSequence,
                1);
        dispatchBuffered();
    }

    /**
     * 处理照片旋转动作
     */
    private void onRotate(ImageRotateBase request) {
        Logger.d(tag, "onPhotoRotate");
        handleAction(createAction(ImageModule.actionRotate), request);
    }

    /**
     * 停止展示图片。
     */
    private void stopPhoto() {
        Logger.d(tag, "onPhotoStop");
        // Clears the stored device message of type 9 for this module before the stop event is
        // sent.
        DeviceManager.getInstance().removeDeviceMessage(moduleId, (byte) 9);
        handleAction(createAction(ImageModule.actionStop));
    }

    /**
     * 处理图片缩放动作
     */
    private void onScale(ImageScaleBase request) {
        Logger.d(tag, "onPhotoScale");
        handleAction(createAction(ImageModule.actionScale), request);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    protected void handleAction(Event action, Object... obj) {
        // Delivers the event to the ImageModule listeners registered under this module's id.
        ModuleRegistry.getInstance().notifyListener(ImageModule.class, moduleId, action, obj);
    }

    @Override
    protected void registerListener() {
        ModuleRegistry.getInstance().registerModule(ImageModule.class, PhotoModule.this);
        subscribeActions(this,
                createAction(ImageModule.actionStop),
                createAction(ImageModule.actionScale),
                createAction(ImageModule.actionRotate));
        // Also listens for the window count, which drives resetImage.
        subscribeTo(this, ConnectHandler.ACTION_NUMBER_OF_WINDOW);
    }

    @Override
    protected void unregisterListener() {
        ModuleRegistry.getInstance().unregisterModule(ImageModule.class, moduleId);
        unsubscribe(createAction(ImageModule.actionStop),
                createAction(ImageModule.actionScale),
                createAction(ImageModule.actionRotate));
        unsubscribeTo(ConnectHandler.ACTION_NUMBER_OF_WINDOW);
    }

    @Override
    public void invoke(Event action, Object... obj) {
        // Events are ignored when the module has no context.
        if (context != null) {
            if (action.equals(createAction(ImageModule.actionStop))) {
                // 从ScreenActivity移除本模块
                finishActivity();
            } else if (action.equals(createAction(ImageModule.actionScale))) {
                scaleImage((ImageScaleBase) obj[0]);
            } else if (action.equals(createAction(ImageModule.actionRotate))) {
                rotateImage((ImageRotateBase) obj[0]);
            } else if (action.equals(ConnectHandler.ACTION_NUMBER_OF_WINDOW)) {
                // The window count arrives as an int in the first argument.
                resetImage((int) obj[0]);
            }
        }
    }

    /**
     * 从ScreenActivity移除本模块
     */
    private void finishActivity() {
        Logger.d(tag, "onStopResponse");
        ScreenActivity activity = getActivity();
        if (activity != null) {
            activity.removeModule(this, true);
        }
    }

    /**
     * 更新图片下载进度。下载进度为0% ～ 100%。
     *
     * @param progress 加载进度
     */
    private void updateProgress(int progress) {
        // The bar stays hidden until the first progress update arrives.
        if (progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }

    /**
     * 展示加载图片失败。
     */
    private void showLoadError() {
        // Failure is reported with code -100. It runs straight from the download or Glide
        // callback, and only the view change is posted.
        dispatchAction(createAction(ImageModule.actionLoadResponse),
                -100,
                "loadImage exception",
                uri,
                requestSequence);
        // The load-failure response is sent right away, while the progress bar is shown through
        // uiHandler.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 旋转图片
     *
     * @param request 旋转角度
     */
    private void rotateImage(ImageRotateBase request) {
        if (imageView == null) {
            Logger.warn(tag, "onRotateResponse happened when mZoomImageView is not init finished)");
        } else {
            imageView.setRotationTo((float) request.getRotateAngle());
        }
    }

    /**
     * 缩放图片
     *
     * @param request 屏幕中心点坐标
     */
    private void scaleImage(ImageScaleBase request) {
        if (imageView == null) {
            Logger.warn(tag, "onScaleResponse happened when mZoomImageView is not init finished)");
        } else {
            Logger.d(tag, "onScaleResponse");
            double scale = request.getScale();
            // A scale above the maximum is only logged and is still passed to scaleTo.
            if (scale > imageView.getMaxScale()) {
                Logger.warn(tag, "onScaleResponse scale(" + scale + ") must less than " + " maxScale(" + imageView.getMaxScale() + ")");
            }
            centerX = request.getCenterX();
            centerY = request.getCenterY();
            imageView.scaleTo(centerX, centerY, scale);
        }
    }

    /**
     * 重置图片显示状态
     */
    private void resetImage(int newIndex) {
        // Acts only when the window count differs from the stored index. It then recenters at
        // scale 1 and sends that state to the client; for example, a module built with index 0
        // stores 1, so a count of 2 triggers a reset.
        if (index != newIndex) {
            index = newIndex;
            centerX = 0.5;
            centerY = 0.5;
            imageView.scaleTo(centerX, centerY, 1);
            dispatchAction(createAction(ImageModule.actionScaleToClient), uri, centerX, centerY, 1.0);
        }
    }

    @Override
    public void destroy() {
        // Detaches from downloads, clears Glide and drops pending posts, so no queued runnable
        // touches the views after destroy. Glide's memory is cleared only once no ImageModule
        // remains registered.
        HttpUtil.removeDownloadListener(this);

        cancelGlideRequest();
        uiHandler.removeCallbacksAndMessages(null);//清除Handler所有信息
        super.destroy();

        //清理所有资源
        if (ModuleRegistry.getInstance().hasNoModule(ImageModule.class)) {
            Glide.get(AppContext.getContext()).clearMemory();
        }
    }

    @Override
    public void onFinish(boolean sendMessage, boolean removeTab) {
        Logger.d(tag, "onFinishFromServer");
        DeviceManager.getInstance().removeDeviceMessage(moduleId, (byte) 9);
        dispatchAction(createAction(ImageModule.actionClose), sendMessage);
        ScreenActivity activity = getActivity();
        if (activity != null) {
            activity.removeModule(this, removeTab);
        }
        AnalyticsUtil.logEventLabelValue("server_photo_close", "close_type", sendMessage ? 2 : 1);
    }

    /**
     * 图片顺时针旋转
     */
    private void rotateClockwise() {
        // Each press adds 90 degrees.
        imageView.setRotationBy(90);
    }

    /**
     * 图片缩小
     */
    private void reduceImage() {
        // Shrinks only while the result stays at or above the minimum; with a minimum of 1.0, a
        // scale of 1.05 is left unchanged because 0.95 is too small.
        double scale = imageView.getScale();
        if (scale - ZOOM_STEP >= imageView.getMinScale()) {
            Logger.d(tag, "onReduceImage");
            imageView.scaleTo(centerX, centerY, scale - ZOOM_STEP);
            dispatchAction(createAction(ImageModule.actionScaleToClient), uri, centerX, centerY, scale - ZOOM_STEP);
            AnalyticsUtil.logEvent("server_photo_reduce");
        }
    }

    /**
     * 图片放大
     */
    private void enlargeImage() {
        double scale = imageView.getScale();
        // Grows only while the result stays within the maximum; with max 2.1, a scale of 2.05 is
        // left unchanged because 2.15 would exceed it.
        if (scale + ZOOM_STEP <= imageView.getMaxScale()) {
            Logger.d(tag, "onEnlargeImage");
            imageView.scaleTo(centerX, centerY, scale + ZOOM_STEP);
            dispatchAction(createAction(ImageModule.actionScaleToClient), uri, centerX, centerY, scale + ZOOM_STEP);
            AnalyticsUtil.logEvent("server_photo_enlarge");
        }
    }

    /**
     * ZoomImageView缩放回调
     */
    @Override
    public void onScaleChanged(double centerX, double centerY, double scale) {
        // Stores the gesture center, so later button zooms keep that focus point.
        this.centerX = centerX;
        this.centerY = centerY;
        //发送消息到客户端同步缩放比例
        dispatchAction(createAction(ImageModule.actionScaleToClient), uri, this.centerX, this.centerY, scale);
        AnalyticsUtil.logEvent("server_photo_scale");
    }

    private void cancelGlideRequest() {
        // Exceptions from Glide.clear are logged and swallowed, so a new download or destroy still
        // goes on.
        try {
            Glide.clear(imageView);
        } catch (Exception e) {
            Logger.error(tag, "clearGlideRequest", e);
        }
    }

    /**
     * The file is only handed on if it belongs to the current request.
     */
    @Override
    public void onResult(final Event action, final File file) {
        if (action.equals(loadKey)) {
            Logger.d(tag, "downloadImage onReqSuccess action:" + action.getAction());
            // The file is loaded into the view through uiHandler, so it runs on the thread whose
            // Looper uiHandler was created with.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadImage(action, file);
                }
            });
        }
    }

    /**
     * Download failures for the current request show the load error.
     */
    @Override
    public void onError(Event action, String errorMsg) {
        if (action.equals(loadKey)) {
            Logger.d(tag, "downloadImage onReqFailed errorMsg:" + errorMsg + ",action:" + action.getAction());
            showLoadError();
        }
    }

    /**
     * Progress for older requests is dropped.
     */
    @Override
    public void onProgress(Event action, final int progress) {
        if (action.equals(loadKey)) {
            Logger.d(tag, "downloadImage onLoadProgress:" + progress);
            // Progress updates touch views, so they are posted through uiHandler as well.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(progress);
                }
            });
        }
    }

    /**
     * 监听Glide图片加载
     */
    class ImageLoadListener implements RequestListener<File, GlideDrawable> {
        /**
         * The Event captured when the load starts; if a newer request has changed loadKey by the
         * time Glide finishes, the callbacks do nothing. Both methods return false, so Glide still
         * handles the target as it normally would.
         */
        private Event action;

        ImageLoadListener(Event action) {
            this.action = action;
        }

        @Override
        public boolean onException(@Nullable Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
            if (action.equals(loadKey)) {
                Logger.d(tag, "loadImage onException:" + e + ", action:" + action.getAction());
                showLoadError();
            }
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            if (action.equals(loadKey)) {
                onImageLoaded(action);
            }
            return false;
        }
    }


}
