/*
 * Shows a floating system-alert tip for incoming connection requests and for connection or
 * mirroring errors, with accept and reject buttons on request tips. The view adds itself, hidden,
 * to the WindowManager when it is built. Each ACTION_NOTIFY_MASTERING_TIP event passes through
 * invoke to show, which stores the device IP and message and picks a filler by type. Each filler
 * that displays something calls scheduleHide, which makes the view visible and hides it again
 * after five seconds. Becoming visible adds a one-shot layout listener that right-aligns the
 * window and registers it as a no-touch area with OsdHelper. Accept and reject hand the stored IP
 * and message to MasteringHelper.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.callback.Callback2;
import com.renvivex.core.bus.Event;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.easiair.server.device.DeviceInfo;
import com.renvivex.easiair.server.device.RequestEntry;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.util.MasteringHelper;
import com.renvivex.easiair.server.util.OsdHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

/**
 * Only one tip is shown at a time: a new event overwrites the stored IP, message and type, and
 * restarts the hide timer.
 */
public class MasteringTipView  extends BaseLinearView implements View.OnClickListener, Callback2 {
    private static final String TAG = "MasteringTipView";
    /**
     * The Handler message code that hides the tip once HIDE_DELAY_MS has passed.
     */
    private static final int MSG_HIDE = 300;
    /**
     * Values for the first event argument, which selects how show fills the tip. TYPE_REQUEST is
     * 0, which is also the starting value of currentType, so a fresh view counts as showing a
     * request tip.
     */
    public static final int TYPE_REQUEST = 0;
    public static final int TYPE_HIDE = 1;
    public static final int TYPE_MAX_SUPPORT_SCREEN = 2;
    public static final int TYPE_ACCEPT_UNABLE = 3;
    public static final int TYPE_CONNECT_MODE_ERROR = 4;
    public static final int TYPE_AUTHORITY_FAILED = 5;
    public static final int TYPE_MIRRORING_FAILED = 6;
    public static final int TYPE_SYSTEM_NOT_SUPPORT = 7;
    public static final int TYPE_REMOTE_REFUSED = 8;
    public static final int TYPE_MODULE_FAILURE = 9;
    public static final int TYPE_CHROME_CONNECT_FAILURE = 10;
    private static final int HIDE_DELAY_MS = 5 * 1000;
    /**
     * Key for adding and deleting this view's no-touch area with OsdHelper. It is derived from the
     * class name, so registerObserver and unregisterObserver always use the same key.
     */
    private static final int OBSERVER_KEY = MasteringTipView.class.getName().hashCode();
    /**
     * The type passed to the previous show call. show sets it only after dispatching, so
     * hideIfDefaultType compares against the earlier tip, not the one being handled.
     */
    private int currentType;
    private String deviceIp;
    /**
     * Kept as a field so updatePosition can change x on the same params and push them back through
     * updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * The message from the last event. Accept, reject, the request text and the connect-mode error
     * title all read it.
     */
    private com.renvivex.easiair.protocol.Message currentMessage;

    private ImageView iconView;
    private TextView titleView;
    private TextView contentView;
    private TextView unauthorizedView;
    private View optionView;
    private WindowManager windowManager;
    public MasteringTipView(Context context) {
        super( context);
        initViews();
    }


    private void initViews() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inflate(context, R.layout.layout_mastering_tip, this);
        iconView = findViewById(R.id.img_icon);
        titleView = findViewById(R.id.title_textView);
        contentView = findViewById(R.id.content_textView);
        unauthorizedView = findViewById(R.id.unauthorized_textView);
        optionView = findViewById(R.id.view_option);
        findViewById(R.id.accept_textView).setOnClickListener(this);
        findViewById(R.id.reject_textView).setOnClickListener(this);
        addToWindow();
    }

    private void addToWindow() {
        layoutParams = new WindowManager.LayoutParams();
        // A system-alert window draws above other apps, so the tip shows whatever screen is in
        // front. On Android this type needs the overlay permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Because the window is not focusable, key input keeps going to the windows beneath it.
        // LAYOUT_NO_LIMITS lets the window be placed partly off-screen.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        // The top edge sits at four fifths of the screen height, for example 1080 * 4 / 5 = 864. x
        // stays 0 until updatePosition runs after the first layout.
        layoutParams.y = SystemUtil.getScreenHeight() * 4 / 5;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The view stays attached for its whole life and is only toggled between GONE and VISIBLE;
        // destroy is what removes it.
        windowManager.addView(this, layoutParams);
        setVisibility(GONE);
    }

    private void updatePosition() {
        // Right-aligns the tip with a 30dp margin. This needs a measured width, so it only runs
        // from the layout listener. For example, with screen width 1920, view width 400 and
        // dpToPx(30) = 60, x = 1460.
        layoutParams.x = SystemUtil.getScreenWidth() - getWidth() - SystemUtil.dpToPx(30);
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void scheduleHide() {
        // Removing the pending hide first means each new tip gets the full five seconds instead of
        // disappearing early on an older timer.
        mHandler.removeMessages(MSG_HIDE);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY_MS);
        // This goes through the overridden setVisibility, which adds the layout listener that
        // positions the window and registers the no-touch area.
        setVisibility(VISIBLE);
    }

    public void hide() {
        // Cancelling the timer keeps a stale MSG_HIDE from firing later against a tip shown
        // afterwards.
        mHandler.removeMessages(MSG_HIDE);
        setVisibility(GONE);
    }

    private void show(int type, String ip, com.renvivex.easiair.protocol.Message message) {
        // Stored before the switch because the per-type methods read deviceIp and currentMessage.
        // An unknown type still overwrites them and currentType without changing the display.
        deviceIp = ip;
        currentMessage = message;
        switch (type) {
            case TYPE_REQUEST:
                showRequest();
                break;
            case TYPE_HIDE:
                hideIfDefaultType();
                break;
            case TYPE_MAX_SUPPORT_SCREEN:
                showMaxSupportScreen();
                break;
            case TYPE_ACCEPT_UNABLE:
                showAcceptUnable();
                break;
            case TYPE_CONNECT_MODE_ERROR:
                showConnectModeError();
                break;
            case TYPE_AUTHORITY_FAILED:
                showAuthorityFailed();
                break;
            case TYPE_MIRRORING_FAILED:
                showMirroringFailed();
                break;
            case TYPE_SYSTEM_NOT_SUPPORT:
                showSystemNotSupport();
                break;
            case TYPE_REMOTE_REFUSED:
                showRemoteRefused();
                break;
            case TYPE_MODULE_FAILURE:
                showModuleFailure();
                break;
            case TYPE_CHROME_CONNECT_FAILURE:
                showChromeConnectFailure();
                break;
            default:
                break;
        }
        currentType = type;
    }

    private void showChromeConnectFailure() {
        iconView.setImageResource(R.drawable.icon_error);
        titleView.setText(getStringRes(R.string.chrome_connect_failure_title));
        contentView.setText(getStringRes(R.string.chrome_connect_failure_content));
        unauthorizedView.setVisibility(GONE);
        optionView.setVisibility(GONE);
        scheduleHide();
    }

    private void showModuleFailure() {
        iconView.setImageResource(R.drawable.icon_error);
        titleView.setText(getStringRes(R.string.module_failure_title));
        contentView.setText(getStringRes(R.string.module_failure_message));
        unauthorizedView.setVisibility(GONE);
        optionView.setVisibility(GONE);
        scheduleHide();
    }

    private void showRemoteRefused() {
        iconView.setImageResource(R.drawable.icon_error);
        titleView.setText(getStringRes(R.string.remote_refused_title));
        contentView.setText(getStringRes(R.string.remote_refused_content));
        unauthorizedView.setVisibility(GONE);
        optionView.setVisibility(GONE);
        scheduleHide();
    }

    private void showSystemNotSupport() {
        iconView.setImageResource(R.drawable.icon_error);
        titleView.setText(getStringRes(R.string.system_not_support_title));
        contentView.setText(getStringRes(R.string.system_not_support_content));
        unauthorizedView.setVisibility(GONE);
        optionView.setVisibility(GONE);
        scheduleHide();
    }

    private void showAcceptUnable() {
        iconView.setImageResource(R.drawable.icon_error);
        titleView.setText(getStringRes(R.string.request_accept_unable));
        contentView.setText(getStringRes(R.string.request_canceled));
        unauthorizedView.setVisibility(GONE);
        optionView.setVisibility(GONE);
        scheduleHide();
    }

    private void showConnectModeError() {
        iconView.setImageResource(R.drawable.icon_error);
        // For this type the message must be a ConnectRequest, because the title is formatted with
        // its device name.
        titleView.setText(getFormattedString(R.string.connect_mastering_mode_error, new Object[]{((ConnectRequest) currentMessage).getDeviceName()}));
        contentView.setText(getStringRes(R.string.client_version_too_old));
        unauthorizedView.setVisibility(GONE);
        optionView.setVisibility(GONE);
        scheduleHide();
    }

    /**
     * If the device is no longer known, nothing is shown; a pending request tip is dismissed and
     * any other tip stays as it was.
     */
    private void showAuthorityFailed() {
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDevice(deviceIp);
        if (deviceInfo != null) {
            iconView.setImageResource(R.drawable.icon_error);
            titleView.setText(getFormattedString(R.string.authority_failed, new Object[]{deviceInfo.getName()}));
            contentView.setText(getStringRes(R.string.client_version_too_old));
            unauthorizedView.setVisibility(GONE);
            optionView.setVisibility(GONE);
            scheduleHide();
        } else {
            hideIfDefaultType();
        }
    }

    private void showMirroringFailed() {
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDevice(deviceIp);
        if (deviceInfo != null) {
            iconView.setImageResource(R.drawable.icon_error);
            titleView.setText(getFormattedString(R.string.mirroring_failed, new Object[]{deviceInfo.getName()}));
            contentView.setText(getStringRes(R.string.client_version_too_old));
            unauthorizedView.setVisibility(GONE);
            optionView.setVisibility(GONE);
            scheduleHide();
        } else {
            hideIfDefaultType();
        }
    }

    private void showMaxSupportScreen() {
        iconView.setImageResource(R.drawable.icon_error);
        titleView.setText(getStringRes(R.string.max_support_screen_title));
        contentView.setText(getStringRes(R.string.max_support_screen_content));
        unauthorizedView.setVisibility(GONE);
        optionView.setVisibility(GONE);
        scheduleHide();
    }

    /**
     * Only a request tip is dismissed here. Error tips are left to expire on their own timer, so a
     * TYPE_HIDE event or a vanished device cannot cut them short.
     */
    private void hideIfDefaultType() {
        if (currentType == TYPE_REQUEST) {
            hide();
        }
    }

    private void showRequest() {
        // If the requesting device is not in DeviceManager, there is nothing to show. An earlier
        // request tip is dismissed, and currentType still becomes TYPE_REQUEST afterwards.
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDevice(deviceIp);
        if (deviceInfo == null) {
            hideIfDefaultType();
            return;
        }
        titleView.setText(deviceInfo.getName());
        iconView.setImageResource(getDeviceIcon(deviceInfo.getType()));
        contentView.setText(getRequestContent());
        // The online count decides the layout. With more than one device online, the count is
        // shown and the accept/reject row is hidden, so three devices give a label of "3" and no
        // buttons.
        int onlineCount = DeviceManager.getInstance().getOnlineCount();

        if (onlineCount > 1) {
            unauthorizedView.setText(String.valueOf(onlineCount));
            unauthorizedView.setVisibility(VISIBLE);
            optionView.setVisibility(GONE);
        } else {
            unauthorizedView.setVisibility(GONE);
            // With one device or none, the buttons are hidden only when MasteringHelper reports
            // the window limit is reached and isNoViewFunction is false for this message.
            // Otherwise they are shown.
            if (MasteringHelper.getInstance().isOverWindowLimit() && !MasteringHelper.getInstance().isNoViewFunction(currentMessage)) {
                optionView.setVisibility(GONE);
            } else {
                optionView.setVisibility(VISIBLE);
            }

        }
        scheduleHide();
    }

    /**
     * Chooses the request text from the message's command type. Any command type not listed,
     * including unexpected values, falls back to the request_mirroring_to_server string.
     */
    private String getRequestContent() {
        String content;
        switch (currentMessage.getCommandType()) {
            case 7:
                content = getStringRes(R.string.request_camera);
                break;
            case 8:
                content = getStringRes(R.string.request_media);
                break;
            case 4:
                content = getStringRes(R.string.request_mirroring_to_client);
                break;
            case 9:
                content = getStringRes(R.string.request_photo);
                break;
            case 3:
                content = getStringRes(R.string.request_control);
                break;
            case 11:
                content = getStringRes(R.string.request_file);
                break;
            default:
                content = getStringRes(R.string.request_mirroring_to_server);
                break;
        }
        return content;
    }

    /**
     * Maps the device type to a tip icon: 3 or 5 give the PC icon, 4 or 6 the Mac icon, 2 the
     * iPhone icon and 7 the iPad icon. Any other value gives the Android icon.
     */
    private int getDeviceIcon(int type2) {
        int icon;
        switch (type2) {
            case 3:
            case 5:
                icon = R.drawable.icon_device_pc_tip;
                break;
            case 4:
            case 6:
                icon = R.drawable.icon_device_mac_tip;
                break;
            case 2:
                icon = R.drawable.icon_device_iphone_tip;
                break;
            case 7:
                icon = R.drawable.icon_device_ipad_tip;
                break;
            default:
                icon = R.drawable.icon_device_android_tip;
                break;
        }
        return icon;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.accept_textView:
                onAccept();
                break;
            case R.id.reject_textView:
                onReject();
                break;
            default:
                break;
        }
    }

    @Override
    public void invoke(Event event, Object... args) {
        if (event.equals(MainSession.ACTION_NOTIFY_MASTERING_TIP)) {
            show(((int) args[0]), ((String) args[1]), ((com.renvivex.easiair.protocol.Message) args[2]));
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // The listener removes itself after one run, so each show positions the window and
            // registers the no-touch area once.
            getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        } else {
            unregisterObserver();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view is added to the window in its constructor, so it starts receiving tip events as
        // soon as that attach happens.
        sendStringsTo(this, new String[]{MainSession.ACTION_NOTIFY_MASTERING_TIP});
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops event delivery, drops the no-touch area and tells MasteringHelper the
        // tip is gone.
        unregisterStrings(new String[]{MainSession.ACTION_NOTIFY_MASTERING_TIP});
        unregisterObserver();
        releaseController();
    }

    private void registerObserver() {
        // The registration is posted rather than done inline, so it runs after the current layout
        // callback has finished and the window has its updated position.
        post(new Runnable() {
            @Override
            public void run() {
                OsdHelper.getInstance(context).addNoTouchArea(OBSERVER_KEY, MasteringTipView.this);
            }
        });
    }

    private void unregisterObserver() {
        OsdHelper.getInstance(context).deleteNoTouchArea(OBSERVER_KEY);
    }

    /**
     * Runs once per show: the window has to be laid out before getWidth is valid for
     * right-alignment.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            updatePosition();
            registerObserver();
            // Removing a listener from an observer that is no longer alive throws, hence the
            // check.
            if (getViewTreeObserver().isAlive()) {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    /**
     * A no-argument Handler uses the looper of the thread that builds the view. MSG_HIDE therefore
     * runs on that thread and goes through setVisibility like a manual hide.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MasteringTipView.MSG_HIDE:
                    setVisibility(GONE);
                    break;
                default:
                    break;
            }
        }
    };

    private void onAccept() {
        Logger.d(TAG, "onAccept");
        // The tip is hidden before the request is looked up, so it disappears even when no
        // matching entry is found.
        hide();
        // The pending request is looked up by the stored IP and the message's command type. If
        // nothing is found, the accept is only logged and no connection is attempted.
        RequestEntry requestEntry = DeviceManager.getInstance().getDeviceMessage(deviceIp, currentMessage.getCommandType());
        if (requestEntry == null) {
            Logger.f(TAG, "onAccept deviceMessageInfo（ip:" + deviceIp + ", message:+" + currentMessage + "） is null");
        } else {
            MasteringHelper.getInstance().handleConnect(context, deviceIp, requestEntry, "tip");
        }
    }

    private void onReject() {
        hide();
        // Rejection passes the raw message, not a stored RequestEntry, and tags the source as
        // "tip".
        MasteringHelper.getInstance().rejectRequest(deviceIp, currentMessage, "tip");
    }

    private void releaseController() {
        MasteringHelper.getInstance().dismissTip();
    }
    public void destroy() {
        releaseController();
        // Dropping every queued message stops a pending MSG_HIDE from touching the view after it
        // has been removed.
        mHandler.removeCallbacksAndMessages(null);
        if (windowManager != null) {
            // removeViewImmediate detaches synchronously, which triggers onDetachedFromWindow and
            // its unregister steps before destroy returns.
            windowManager.removeViewImmediate(this);
        }
    }
}
