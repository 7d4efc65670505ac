/*
 * Shows the main window's pin code, network name and connection messages, and drives the pin
 * refresh cycle. Network state arrives through onNetworkChanged and onNetworkError. A change
 * either opens the socket through ResponseSender or sends the ACTION_GET_PIN_NUM event, and the
 * socket listener reports the port back through onSocketOpened. onPinCodeRefresh shows a new pin
 * and schedules the next request on the handler, which is the only way the cycle repeats. Connect
 * and disconnect events reach invoke after attach and show the device name for five seconds; the
 * help button slides a group of views up or down.
 */
package com.renvivex.easiair.server.view;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.DongleModule;
import com.renvivex.easiair.server.connection.StatusListener;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

/**
 * Main page view,
 * shows the pin code, the network name and the connection state.
 */
public class MainView extends BaseLinearView implements Callback2 {

    private static final int MSG_REFRESH_PIN = 1;
    private static final int MSG_HIDE_DEVICE_NAME = 2;
    /**
     * This is the interval unit: the stored pin_refresh_frequency is multiplied by it, so 1 gives
     * 600,000 ms and 3 gives 1,800,000 ms.
     */
    private static final int TEN_MINUTES_MS = 10 * 60 * 1000;
    private static final int DEVICE_NAME_DURATION_MS = 5 * 1000;
    private static final int ANIMATION_DURATION_MS = 200;
    private static final int ONE_MINUTE_MS = 60 * 1000;

    /**
     * default value is 10 minutes.
     */
    private static int pinRefreshInterval = TEN_MINUTES_MS;

    private View bottomBar;
    private TextView bottomBarWifiName;
    private TextView wifiNameView;
    private TextView deviceNameView;
    private TextView pinView;
    private ImageView wifiWarnIcon;
    private TextView messageView;
    private TextView helpView;
    /**
     * Flipped when a slide starts, not when it ends; the help button stays unclickable in between.
     */
    private boolean helpExpanded;
    private int bottomBarSlide;
    private int pinSlide;
    private View minimizeIcon;
    private View menuIcon;
    private View devicesManagerIcon;
    private View masteringModeView;

    /**
     * 0 means no port is known yet. In that case applyNetworkState opens the socket instead of
     * sending a status request.
     */
    private int networkPort;
    private String networkName = "";
    private int hostIp;
    private PinCodeFrameView pinCodeFrame;
    private TextView advancedPinModeView;
    private AnimationCallback animationCallback;
    private SpannableString arrowText;

    /**
     * Runs on the thread that builds the view. Both message kinds are cleared on detach.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_PIN:
                    refreshNetworkStatus();
                    break;
                case MSG_HIDE_DEVICE_NAME:
                    hideDeviceName();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The value reported as state is used as the opened port.
     */
    private StatusListener socketListener = new StatusListener() {
        @Override
        public void onStateChanged(int state) {
            onSocketOpened(state);
        }
    };

    public MainView(Context context) {
        this(context, null);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers this view for connect and disconnect events, which then arrive in invoke.
        sendStringsTo(this, new String[]{ConnectHandler.ACTION_CONNECT_REQUEST, ConnectHandler.ACTION_CLIENT_DISCONNECT});
        ResponseSender.getInstance().addSocketListener(socketListener);
    }

    private void initViews() {
        // Read before any network state arrives, so a port that is already known means the socket
        // is not opened later.
        networkPort = ResponseSender.getInstance().getPort();
        inflate(context, R.layout.layout_main, this);
        bottomBar = findViewById(R.id.bottom_bar);
        wifiNameView = (TextView) findViewById(R.id.wifi_name_textView);
        bottomBarWifiName = (TextView) findViewById(R.id.tv_bottom_bar_wifi_name);
        wifiWarnIcon = (ImageView) findViewById(R.id.img_bottom_wifi_warn);
        deviceNameView = (TextView) findViewById(R.id.device_name_textView);
        pinView = (TextView) findViewById(R.id.pin_textView);
        advancedPinModeView = (TextView) findViewById(R.id.main_advanced_pin_code_mode);
        helpView = (TextView) findViewById(R.id.help_textView);
        helpView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks further taps until the animation's end callback makes the button
                // clickable again, so two slides cannot overlap.
                v.setClickable(false);
                if (helpExpanded) {
                    collapseHelp();
                } else {
                    expandHelp();
                }
            }
        });
        messageView = (TextView) findViewById(R.id.message_textView);
        bottomBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //consume touches on the bottom bar.
                return true;
            }
        });
        minimizeIcon = findViewById(R.id.icon_text_minimize);
        menuIcon = findViewById(R.id.icon_text_menu);
        devicesManagerIcon = findViewById(R.id.icon_text_devices_manager);
        masteringModeView = findViewById(R.id.mastering_mode_view);
        pinCodeFrame = (PinCodeFrameView) findViewById(R.id.pin_code_frame_view);

        // The arrow image is spanned over the middle character of the three-space string, leaving
        // a space on each side.
        ImageSpan span = new ImageSpan(context, R.drawable.icon_arrow_down);
        arrowText = new SpannableString("   ");
        arrowText.setSpan(span, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        bottomBarSlide = getResources().getDimensionPixelOffset(R.dimen.main_bottom_bar_slide);
        pinSlide = getResources().getDimensionPixelOffset(R.dimen.main_pin_slide);

        // Both setters run during construction, so setAdvancedPinMode sends a status request while
        // hostIp is still 0.
        setDevicesManagerVisible(ChannelFeatures.isMasteringMode());
        setAdvancedPinMode(ChannelFeatures.isAdvancedPinMode());

        // Same formula as refreshPinInterval; the default of 1 gives ten minutes.
        pinRefreshInterval = SharedPrefs.getInt("pin_refresh_frequency", 1) * TEN_MINUTES_MS;
    }

    private void collapseHelp() {
        ViewPropertyAnimator pinAnimator = pinView.animate();
        pinAnimator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                notifyHelpStart();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                wifiNameView.setVisibility(VISIBLE);
                bottomBar.setVisibility(GONE);
                helpView.setText(R.string.user_guide);
                helpView.setClickable(true);
                notifyHelpEnd();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // translationYBy is relative, so collapse must move by exactly the amount expand moved;
        // unequal offsets would leave the views drifted.
        pinAnimator.translationYBy(pinSlide).setDuration(ANIMATION_DURATION_MS).start();

        // The message text moves with the pin, and the remaining views move with the bottom bar.
        translateBottomViews(pinSlide, bottomBarSlide);

        helpExpanded = !helpExpanded;
        AnalyticsUtil.logEventLabelValue("server_main_window_help", "switch_state", "off");
    }

    private void translateBottomViews(int pinTranslation, int bottomTranslation) {
        messageView.animate().translationYBy(pinTranslation).setDuration(ANIMATION_DURATION_MS).start();

        helpView.animate().translationYBy(bottomTranslation).setDuration(ANIMATION_DURATION_MS).start();
        bottomBar.animate().translationYBy(bottomTranslation).setDuration(ANIMATION_DURATION_MS).start();
        minimizeIcon.animate().translationYBy(bottomTranslation).setDuration(ANIMATION_DURATION_MS).start();
        menuIcon.animate().translationYBy(bottomTranslation).setDuration(ANIMATION_DURATION_MS).start();
        devicesManagerIcon.animate().translationYBy(bottomTranslation).setDuration(ANIMATION_DURATION_MS).start();
    }

    private void expandHelp() {
        ViewPropertyAnimator pinAnimator = pinView.animate();
        pinAnimator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                wifiNameView.setVisibility(GONE);
                bottomBar.setVisibility(VISIBLE);
                notifyHelpStart();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                helpView.setText(arrowText);
                helpView.setClickable(true);
                notifyHelpEnd();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // Negative offsets move the pin and bottom views up, revealing the bottom bar that
        // onAnimationStart made visible.
        pinAnimator.translationYBy(-pinSlide).setDuration(ANIMATION_DURATION_MS).start();

        translateBottomViews(-pinSlide, -bottomBarSlide);

        helpExpanded = !helpExpanded;
        AnalyticsUtil.logEventLabelValue("server_main_window_help", "switch_state", "on");
    }

    private void showDeviceName(String text, int iconId) {
        deviceNameView.setText(text);
        deviceNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
        deviceNameView.setVisibility(VISIBLE);
        scheduleHideDeviceName();
    }

    /**
     * Removing the pending message first restarts the five-second timer. With connections three
     * seconds apart, the name hides five seconds after the second one.
     */
    private void scheduleHideDeviceName() {
        handler.removeMessages(MSG_HIDE_DEVICE_NAME);
        Message msg = Message.obtain();
        msg.what = MSG_HIDE_DEVICE_NAME;
        handler.sendMessageDelayed(msg, DEVICE_NAME_DURATION_MS);
    }

    private void schedulePinRefresh() {
        // Only one refresh stays pending; each new pin replaces the earlier timer.
        handler.removeMessages(MSG_REFRESH_PIN);

        Message msg = Message.obtain();
        msg.what = MSG_REFRESH_PIN;
        // The interval is read when scheduling, so refreshPinInterval affects only later schedules
        // and leaves a pending one unchanged.
        long delay = pinRefreshInterval;
        handler.sendMessageDelayed(msg, delay);
    }

    private void showWifiName(String name) {
        wifiNameView.setText(name);
        bottomBarWifiName.setText(name);
        wifiNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_wifi_small, 0, 0, 0);
        wifiWarnIcon.setVisibility(GONE);
    }

    private void showNetworkWarning(int state) {
        wifiNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_warn, 0, 0, 0);
        wifiWarnIcon.setVisibility(VISIBLE);
        String text;
        // Code 1 selects the not-connected text; any other code selects the port-mapping text.
        if (state == 1) {
            text = getStringRes(R.string.network_not_connected);
        } else {
            text = getStringRes(R.string.network_not_portmap);
        }
        wifiNameView.setText(text);
        bottomBarWifiName.setText(text);
        // Both pin displays get the placeholder, so no earlier pin stays visible.
        String pinCodeNull = getStringRes(R.string.main_pin_code_null);
        pinView.setText(pinCodeNull);
        pinCodeFrame.setPinCode(pinCodeNull);
    }

    private void hideDeviceName() {
        deviceNameView.setVisibility(GONE);
    }

    private void startListening() {
        // This uses setSocketListener, while attach uses addSocketListener; the same listener
        // object is passed to both.
        ResponseSender.getInstance().setSocketListener(socketListener);
        ResponseSender.getInstance().openSocket();
    }

    /**
     * Sends the current network error code and socket state,
     * called when the network or the port changes and when the pin code expires.
     */
    private void refreshNetworkStatus() {
        // The event carries the stored host address and the sender's current port.
        sendEvent(new Event(ConnectHandler.ACTION_GET_PIN_NUM), hostIp, ResponseSender.getInstance().getPort());
    }

    private void onSocketOpened(int port) {
        Logger.d(tag, "openSocketSuccess: " + port);
        networkPort = port;
        refreshNetworkStatus();
        // The port is also sent out in a DongleModule.actionPort event.
        sendEvent(new Event(DongleModule.actionPort), networkPort);
    }

    /**
     * One listener serves five views, so it has to tell them apart by view id.
     */
    public void setListener(OnClickListener listener) {
        minimizeIcon.setOnClickListener(listener);
        menuIcon.setOnClickListener(listener);
        devicesManagerIcon.setOnClickListener(listener);
        findViewById(R.id.magnifier_imageView).setOnClickListener(listener);
        findViewById(R.id.qr_code_imageView).setOnClickListener(listener);
    }

    public void setAnimatorListener(AnimationCallback callback) {
        animationCallback = callback;
    }

    /**
     * This is the only caller of schedulePinRefresh, so pins refresh periodically only while this
     * keeps being called.
     */
    public void onPinCodeRefresh(String pinCode) {
        Logger.d(tag, "onPinCodeRefresh: " + pinCode);
        pinView.setText(pinCode);
        pinCodeFrame.setPinCode(pinCode);
        schedulePinRefresh();
    }

    public void refreshPinInterval() {
        pinRefreshInterval = SharedPrefs.getInt("pin_refresh_frequency", 1) * TEN_MINUTES_MS;
    }

    public void onNetworkChanged(int hostIp, String networkName) {
        // Applies only when the host address or the network name differs. networkName starts as
        // "", so the first non-empty name is always applied.
        if (this.hostIp != hostIp || !this.networkName.equals(networkName)) {
            applyNetworkState(hostIp, networkName);
        } else {
            Logger.d(tag, "onNetworkEnable return");
        }
    }

    private void applyNetworkState(int hostIp, String networkName) {
        this.hostIp = hostIp;
        this.networkName = networkName;
        showWifiName(networkName);
        // With no port yet, the first network opens the socket; later changes just send a status
        // request.
        if (networkPort == 0) {
            startListening();
        } else {
            refreshNetworkStatus();
        }
    }

    public void onNetworkError(int code) {
        // The stored host address is reset to 0 whatever code arrives, so a later onNetworkChanged
        // with a non-zero address is applied. Pins stop refreshing until onPinCodeRefresh runs again.
        hostIp = 0;
        showNetworkWarning(code);
        handler.removeMessages(MSG_REFRESH_PIN);
    }

    @Override
    public void invoke(Event event, Object... params) {
        //show the device name for a few seconds
        //when a client connects or disconnects.
        if (event.equals(ConnectHandler.ACTION_CONNECT_REQUEST)) {
            // Connect events carry the device name at index 0. Disconnect events carry it at index
            // 1, plus a Boolean at index 2 that decides whether it is shown.
            showConnected((String) params[0]);
        } else if (event.equals(ConnectHandler.ACTION_CLIENT_DISCONNECT)) {
            showDisconnected((String) params[1], (Boolean) params[2]);
        }
    }

    /**
     * 设置组网相关View
     *
     * @param show 是否显示
     */
    public void setDevicesManagerVisible(boolean show) {
        if (show) {
            devicesManagerIcon.setVisibility(VISIBLE);
            masteringModeView.setVisibility(VISIBLE);
        } else {
            devicesManagerIcon.setVisibility(GONE);
            masteringModeView.setVisibility(GONE);
        }
    }

    /**
     * 设置PIN码模式ICON
     *
     * @param show 是否显示
     */
    public void setAdvancedPinMode(boolean show) {
        // Sends a status request each time the mode is set, before the message text and pin color
        // are switched.
        refreshNetworkStatus();
        if (show) {
            advancedPinModeView.setVisibility(VISIBLE);
            messageView.setText(R.string.main_enter_advanced_code_in_sender);
            pinView.setTextColor(getResources().getColor(R.color.rose_gold));
        } else {
            advancedPinModeView.setVisibility(GONE);
            messageView.setText(R.string.main_enter_code_in_sender);
            pinView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void showDisconnected(String deviceName, boolean isReportDisconnect) {
        // Nothing is shown when the report flag is false or the name is empty.
        if (isReportDisconnect && !TextUtils.isEmpty(deviceName)) {
            showDeviceName(getFormattedString(R.string.disconnected, new Object[]{deviceName}), R.drawable.icon_disconnected);
        }
    }

    private void showConnected(String deviceName) {
        showDeviceName(getFormattedString(R.string.connected, new Object[]{deviceName}), R.drawable.icon_connected);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Mirrors attach. Clearing all handler messages drops any pending pin refresh and name
        // hide, and reattaching schedules no refresh until onPinCodeRefresh runs again.
        unregisterStrings(new String[]{ConnectHandler.ACTION_CONNECT_REQUEST, ConnectHandler.ACTION_CLIENT_DISCONNECT});
        ResponseSender.getInstance().removeStatusListener(socketListener);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }


    /**
     * The callback is optional; when none is set, nothing is notified.
     */
    private void notifyHelpStart() {
        if (animationCallback != null) {
            animationCallback.onAnimationStart();
        }
    }

    private void notifyHelpEnd() {
        if (animationCallback != null) {
            animationCallback.onAnimationEnd();
        }
    }

    /**
     * onAnimationStart and onAnimationEnd bracket each help slide, in both directions.
     */
    interface AnimationCallback {
        /**
         * 帮助区域动画开始时调用
         */
        void onAnimationStart();

        /**
         * 帮助区域动画结束时调用
         */
        void onAnimationEnd();
    }
}
