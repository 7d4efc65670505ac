/*
 * Runs the main floating overlay as a window that it adds to the WindowManager itself, centred on
 * screen, as soon as it is constructed. Once attached it subscribes to a fixed list of bus actions
 * and sends each one that arrives through invoke to helpers that swap panels, update the PIN and
 * network display, or forward requests to EasiAirService. At most one secondary panel sits in
 * panelContainer at a time, and the main view is dimmed while it is there. Outside code drives
 * visibility with moveToFront and moveToBack, and release removes the window, which also triggers
 * the detach cleanup that unsubscribes and stops the AirPlay server and the receivers.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.renvivex.activatelib.core.LicenseManager;
import com.renvivex.activatelib.core.RegisterManager;
import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.WirelessApplication;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.handler.AirplaySession;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.DongleModule;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.handler.ScreenModule;
import com.renvivex.easiair.server.net.BuglyUpdateManager;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.pin.PinCodeHelper;
import com.renvivex.easiair.server.pin.PinListener;
import com.renvivex.easiair.server.receiver.NetworkChangeReceiver;
import com.renvivex.easiair.server.receiver.SWSTBroadcastReceiver;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.AirPlayHelper;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.DongleUtil;
import com.renvivex.easiair.server.util.OsdHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

/** 主悬浮窗   */
public class MainPopupView extends BaseLinearView implements Callback2, PinListener {
    /** 显示悬浮窗  */
    public static final int ACTION_SHOW = 0;
    /**
     * Passed to moveToFront, this action does not minimize anything: it shows the window and may
     * also open the About panel when shouldRefresh allows it.
     */
    public static final int ACTION_MINIMIZE = 1;
    /** 显示设备列表 */
    public static final int ACTION_DEVICES_LIST = 2;

    /** 展示Activity的action  */
    public static final String START_SCREEN_ACTION = MainPopupView.class.getName() + ".action_start_screen_activity";
    /** 刷新间隔时间*/
    private static final long REFRESH_INTERVAL_MS = 1000 * 60 * 30;
    /** 上一次刷新的时间  */
    private static long lastRefreshTime;

    /**根据dimensions里设置的宽高，计算出窗口的位置*/
    private WindowManager.LayoutParams layoutParams;
    /**
     * Used both to add this view in addToWindow and to remove it in release.
     */
    private WindowManager windowManager;

    private MainView mainView;
    /**
     * Holds the one panel now in panelContainer, or null when there is none. showPanel and
     * clearPanel keep the field and the container in step, and several methods branch on its
     * runtime type.
     */
    private BaseLinearView currentPanel;
    private MasteringTipView footerView;
    private PinView pinView;
    /**
     * Dismissed on MainView animations, on back, and in moveToBack, so it never stays open over a
     * changed or hidden window.
     */
    private MenuPopup menuView;
    private SWSTBroadcastReceiver swstReceiver;
    /**
     * Stays null until handleNetworkInit registers it, and is set back to null after it is
     * unregistered on detach.
     */
    private NetworkChangeReceiver networkReceiver;
    private FrameLayout panelContainer;
    /**
     * Built with this view as its PinListener, so its results come back through onStateChanged and
     * onConnected. It is set to null on detach.
     */
    private PinCodeHelper pinCodeHelper;

    public MainPopupView(Context context) {
        this(context, null);
    }

    /**
     * Views are built before addToWindow because adding the view to the window is what later
     * attaches it and runs onAttachedToWindow.
     */
    public MainPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        addToWindow();
    }

    /**
     * 赋值上一次刷新的时间
     */
    public static void resetRefreshTimer(){
        // elapsedRealtime counts from boot, so changes to the wall clock do not affect the
        // 30-minute check.
        lastRefreshTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribes this view to the actions that invoke handles. The same list must be kept in
        // onDetachedFromWindow so that each subscription is removed.
        sendStringsTo(this, new String[] { //
                ConnectHandler.ACTION_GET_PIN_NUM, //
                ConnectHandler.ACTION_GET_NETWORK, //
                ConnectHandler.ACTION_AP_STARTED, //
                ConnectHandler.ACTION_AP_STOP, //
                MainSession.ACTION_PIN_CODE_RATE_CHANGED, //
                MainSession.ACTION_PIN_SHOW_STATUS_CHANGED_SETTING, //
                MainSession.ACTION_REMOVE_FRAGMENT, //
                MainSession.ACTION_SHOW_DOWNLOADED_DIALOG, //
                MainSession.ACTION_POPUP_MAIN_ACTIVITY, //
                MainSession.ACTION_LOCALE_CHANGED, //
                MainSession.ACTION_ACTIVATE_CHECK, //
                START_SCREEN_ACTION, //
                MainSession.ACTION_MASTERING_MODE_CHANGED, //
                MainSession.ACTION_PIN_CODE_MODE_CHANGED, //
                MainSession.ACTION_EXIT_APP, //
                DongleModule.actionInserted, //
                ScreenModule.actionClientRejectView, //
                AirplaySession.ACTION_CLIENT_REJECT_VIEW //
        });
        // Asks for the current network. invoke handles ACTION_GET_NETWORK events that carry
        // hostIp, name and netType by calling handleNetworkInit, which then registers the network
        // receiver.
        sendEvent(new Event(ConnectHandler.ACTION_GET_NETWORK));
        // Paired with DongleUtil.destroyDongle in onDetachedFromWindow.
        DongleUtil.initDongle();
    }



    /**
     * Order matters: pinCodeHelper and windowManager come first, and the layout must be inflated
     * before any findViewById. The menu, PIN view and footer are built before any listener can
     * fire, because the listeners set up in initMainView use menuView.
     */
    private void initViews() {
        pinCodeHelper = new PinCodeHelper(context, this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inflate(context, R.layout.layout_main_popup, this);
        panelContainer = (FrameLayout) findViewById(R.id.fragment);
        initMainView();
        initMenu();
        initPinView();
        initFooter();
        startBackgroundTasks();
        registerSwstReceiver();
        notifyStateChanged();
        // A press that reaches the root (outside center_view) asks the service to minimize.
        // Returning false leaves the event free for normal handling.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    requestMinimize();
                }
                return false;
            }
        });
        // center_view consumes every touch, so presses inside the content never reach the root
        // listener and never minimize the window.
        findViewById(R.id.center_view).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Lets the window take focus so that key events, including BACK in onKeyDown, reach this
        // view.
        setFocusableInTouchMode(true);
        // 检查版本升级
        BuglyUpdateManager.getInstance().checkUpdate(false, false);
        //上报激活信息
        reportActivationState();
    }

    /**
     * R.integer.register_toggle selects the source. With 1, RegisterManager's auth "04" gives "on
     * trial" and "01" gives "activated". With 2, only LicenseManager's "01" gives "activated". Any
     * other toggle or code stays "unactivated", so toggle 2 with "04" reports "unactivated".
     */
    private void reportActivationState() {

        String state = "unactivated";
        final int toggle = context.getResources().getInteger(R.integer.register_toggle);
        switch (toggle) {
            case 1:
                String registerResult = RegisterManager.getInstance().getRegisterInfo().getAuth();
                if ("04".equals(registerResult)) {
                    state = "on trial";
                } else if ("01".equals(registerResult)) {
                    state = "activated";
                }
                break;
            case 2:
                String licenseResult = LicenseManager.getInstance().getRegisterInfo().getAuth();
                if ("01".equals(licenseResult)) {
                    state = "activated";
                }
                break;
            default:
        }
        AnalyticsUtil.logEventLabelValue("server_main_window_create", "activate_state", state);
            
    }

    /**
     * pin码界面
     */
    private void initPinView() {
        pinView = new PinView(context);
    }

    /**
     * 底部操作提示界面
     */
    private void initFooter() {
        footerView = new MasteringTipView(context);
        // Clicking the footer asks the service to show the device list and then hides the footer.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                EasiAirService.startWithAction(context, EasiAirService.ACTION_SHOW_DEVICES);
                MainPopupView.this.footerView.hide();
            }
        });
    }

    /**
     * 初始化：最小化、菜单、扫码，弹出框的事件监听
     */
    private void initMainView() {
        mainView = (MainView) findViewById(R.id.main_view);
        // A single listener handles every MainView control and switches on the clicked view's id.
        // Ids it does not recognise are ignored.
        mainView.setListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    //点击调用最小化操作
                    case R.id.icon_text_minimize:
                        requestMinimize();
                        AnalyticsUtil.logEvent("server_main_window_minimize");
                        break;
                    //显示菜单界面
                    case R.id.icon_text_menu:
                        // The menu opens only while the window is not GONE, and it is positioned
                        // from the window's current layoutParams x and y.
                        if (getVisibility() != GONE) {
                            menuView.showAt(v, layoutParams.x, layoutParams.y);
                            AnalyticsUtil.logEvent("server_main_window_menu");
                        }
                        break;
                    //显示设备连接列表
                    case R.id.icon_text_devices_manager:
                        showDevices();
                        AnalyticsUtil.logEvent("server_main_window_devices");
                        break;
                    //显示二维码
                    case R.id.qr_code_imageView:
                    case R.id.magnifier_imageView:
                        showQrCode();
                        AnalyticsUtil.logEvent("server_main_window_qr");
                        break;
                    default:
                        break;
                }
            }
        });
        // The menu is closed both when a MainView animation starts and when it ends, so it cannot
        // float over content that is moving.
        mainView.setAnimatorListener(new MainView.AnimationCallback() {

            @Override
            public void onAnimationStart() {
                menuView.dismiss();
            }

            @Override
            public void onAnimationEnd() {
                menuView.dismiss();
            }
        });
    }

    /**
     * 初始化菜单界面
     */
    private void initMenu() {
        menuView = new MenuPopup(context);
        // Menu items are matched by the drawable resource stored as an Integer tag under
        // R.id.id_tag, not by position. Each item view therefore needs that tag, and an unmatched
        // icon opens no panel.
        menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int iconRes = (Integer) view.getTag(R.id.id_tag);
                switch (iconRes) {
                    case R.drawable.icon_about:
                        showPanel(new AboutView(context));
                        AnalyticsUtil.logEvent("server_menu_about");
                        break;
                    case R.drawable.icon_activation:
                        showPanel(new ActivationView(context));
                        AnalyticsUtil.logEvent("server_menu_activation");
                        break;
                    case R.drawable.icon_mode_setting:
                        showPanel(new ModeSettingView(context));
                        AnalyticsUtil.logEvent("server_menu_model_settings");
                        break;
                    case R.drawable.icon_setting:
                        showPanel(new SettingsView(context));
                        AnalyticsUtil.logEvent("server_menu_settings");
                        break;
                    default:
                        break;
                }
                // Runs after every item click so the container lays out any panel that was just
                // added.
                panelContainer.requestLayout();
            }
        });
    }

    /**
     * Creates the window parameters only once: a TYPE_PHONE overlay that dims what is behind it to
     * 0.5 and watches outside touches. x = (screenWidth - main_width) / 2, so a 1920 px screen
     * with a 1200 px main_width gives 360, and y is found the same way from the heights.
     */
    private void addToWindow() {
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.dimAmount = 0.5f;
            layoutParams.x = (SystemUtil.getScreenWidth() - getResources().getDimensionPixelOffset(R.dimen.main_width)) / 2;
            layoutParams.y = (SystemUtil.getScreenHeight() - getResources().getDimensionPixelOffset(R.dimen.main_height)) / 2;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        // Adding the view to the window is what attaches it, which runs onAttachedToWindow.
        windowManager.addView(this, layoutParams);
    }

    /**
     * Paired with unregisterActions in onDetachedFromWindow.
     */
    private void registerSwstReceiver() {
        swstReceiver = new SWSTBroadcastReceiver();
        swstReceiver.registerActions(context);
    }


    /**
     * Listens for CONNECTIVITY_ACTION. When a network comes up, pinCodeHelper is told first and
     * then an activation check is posted. When it goes down, only pinCodeHelper is told, and it
     * reports back through onStateChanged.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        networkReceiver.setListener(new NetworkChangeReceiver.NetworkListener() {

            @Override
            public void onNetworkEnabled(int networkType, int hostIp, String name) {
                Logger.d(tag, "NetworkStateChangeReceiver onNetworkEnable: " + hostIp);
                pinCodeHelper.onAndroidNetworkEnable(networkType, name, hostIp);
                notifyStateChanged();
            }

            @Override
            public void onNetworkDisabled() {
                Logger.d(tag, "NetworkStateChangeReceiver onNetworkDisable");
                pinCodeHelper.onAndroidNetworkDisable();
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
    }


    /**
     * 开启airplay
     */
    private void startBackgroundTasks() {
        // Started during construction and stopped in onDetachedFromWindow.
        AirPlayHelper.getInstance().startServer();
    }

    /**
     * 显示二维码界面
     */
    private void showQrCode() {
        showPanel(new QrCodeView(context));
    }

    /**
     * 如果不是设备列表的话，显示设备列表
     */
    private void showDevices() {
        // Skips the rebuild when the device list is already showing, so its state is kept.
        if (!(currentPanel instanceof DevicesManagerView)) {
            showPanel(new DevicesManagerView(context));
        }
    }

    private void showPinCode(String pin) {
        // A null or empty PIN is ignored, so both views keep showing the last code they had.
        if (!TextUtils.isEmpty(pin)) {
            mainView.onPinCodeRefresh(pin);
            applyPinCode(pin);
        }
    }

    private void applyPinCode(final String pin){
        pinView.setPinCode(pin);
    }

    /**
     * 重置MainView的Ping的Interval
     */
    private void resetMainView() {
        mainView.refreshPinInterval();
    }

    /**
     * 刷新二维码界面的状态
     * @param actionStatus 状态
     */
    private void updatePinShowStatus(final int actionStatus) {
        pinView.setPinShowStatus(actionStatus);
    }

    /**
     * Removes any existing panel before adding the new one, so the container never holds more than
     * one. The main view drops to 0.1 alpha to sit behind the panel.
     */
    private void showPanel(BaseLinearView panel) {
        clearPanel();
        currentPanel = panel;
        panelContainer.addView(currentPanel);
        mainView.setAlpha(0.1f);
    }

    /**
     * Restores the main view to full alpha even when there was no panel to remove.
     */
    private void clearPanel() {
        if (currentPanel != null) {
            panelContainer.removeView(currentPanel);
            currentPanel = null;
        }
        mainView.setAlpha(1f);
    }

    /**
     * 发送激活检查事件
     */
    private void notifyStateChanged() {
        sendEvent(new Event(MainSession.ACTION_ACTIVATE_CHECK));
    }

    /**
     * The About panel is opened only while the window is visible. A hidden window instead waits
     * for moveToFront with ACTION_MINIMIZE, where shouldRefresh decides.
     */
    private void handleRefresh() {
        if (getVisibility() == View.VISIBLE) {
            showAboutPanel();
        }
    }

    /**
     * Reuses an About panel that is already showing instead of building a new one.
     * onDownloadComplete is called in both cases.
     */
    private void showAboutPanel() {
        if (!(currentPanel instanceof AboutView)) {
            showPanel(new AboutView(context));
        }
        ((AboutView) currentPanel).onDownloadComplete();
    }

    /**
     * True only when the update state is COMPLETE and the timer was either never set or was set
     * more than 30 minutes ago. For example, a reset at 10,000 ms followed by a check at 1,810,001
     * ms gives 1,800,001 > 1,800,000, so the result is true. Nothing here updates the timer.
     */
    private boolean shouldRefresh() {
        BuglyUpdateManager.UpdateStatus state = BuglyUpdateManager.getInstance().getState();
        boolean canRefresh = false;
        if (state == BuglyUpdateManager.UpdateStatus.COMPLETE) {
            long interval = SystemClock.elapsedRealtime() - lastRefreshTime;
            canRefresh = lastRefreshTime == 0 || interval > REFRESH_INTERVAL_MS;
        }
        return canRefresh;
    }

    /**
     * The view is made visible before the action's panel is added, and the setVisibility override
     * turns the OSD on at the same time. An unknown action only shows the window.
     */
    public void moveToFront(int action) {
        // 先显示，再执行回调
        setVisibility(View.VISIBLE);
        switch (action) {
            case ACTION_SHOW:
                break;
            case ACTION_DEVICES_LIST:
                showDevices();
                break;
            case ACTION_MINIMIZE:
                if (shouldRefresh()) {
                    showAboutPanel();
                }
                break;
        }
        Logger.d(tag, "moveTaskToFront");
    }

    /**
     * Closes the menu and any dialog owned by a settings panel before hiding. The panel itself
     * stays in the container, so it is still there when the window is shown again.
     */
    public void moveToBack() {
        menuView.dismiss();
        if (currentPanel instanceof ModeSettingView) {
            ((ModeSettingView) currentPanel).cancelDialog();
        } else if (currentPanel instanceof SettingsView) {
            ((SettingsView) currentPanel).cancelDialog();
        }
        setVisibility(View.GONE);
        Logger.d(tag, "moveTaskToBack");
    }

    /**
     * True when the window is on screen and the current panel, if any, is not the device list.
     * Having no panel counts as the main panel.
     */
    public boolean isMainPanelVisible() {
        return isShown() && !(currentPanel instanceof DevicesManagerView);
    }

    /**
     * Hiding goes through the service rather than calling setVisibility here, so the service
     * decides how the panel is hidden.
     */
    private void requestMinimize() {
        EasiAirService.startWithAction(context, EasiAirService.ACTION_HIDE_PANEL);
    }

    /**
     * Showing also goes through the service, using its default action.
     */
    private void requestShow() {
        EasiAirService.startWithAction(context, EasiAirService.ACTION_DEFAULT);
    }

    /**
     * Back works in priority order: first close an open menu, then minimize when no panel is
     * attached, otherwise close the current panel.
     */
    private void handleBack() {
        if (menuView.isShowing()) {
            menuView.dismiss();
        } else if (currentPanel == null || !currentPanel.isAttachedToWindow()) {
            requestMinimize();
        } else {
            clearPanel();
        }
    }

    /**
     * Each visibility change also switches the OSD: VISIBLE turns it on, while INVISIBLE and GONE
     * both turn it off.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            OsdHelper.getInstance(context).postOsdOn();
        } else {
            OsdHelper.getInstance(context).postOsdOff();
        }
    }

    /** 简单事件解析类 */
    @Override
    public void invoke(Event action, Object... arguments) {

        // Sends each subscribed action to its handler by equality. The arguments are cast to the
        // types that action carries, and any action not listed is ignored. The two client-reject
        // actions share one handler.
        if (action.equals(ConnectHandler.ACTION_GET_PIN_NUM)) {
            showPinCode((String) arguments[0]);
        } else if (action.equals(MainSession.ACTION_PIN_CODE_RATE_CHANGED)) {
            resetMainView();
        } else if (action.equals(MainSession.ACTION_PIN_SHOW_STATUS_CHANGED_SETTING)) {
            updatePinShowStatus((Integer) arguments[0]);
        } else if (action.equals(MainSession.ACTION_REMOVE_FRAGMENT)) {
            clearPanel();
        } else if (action.equals(MainSession.ACTION_MASTERING_MODE_CHANGED)) {
            setOnlineState((Boolean) arguments[0]);
        } else if (action.equals(MainSession.ACTION_PIN_CODE_MODE_CHANGED)) {
            setOfflineState((Boolean) arguments[0]);
        } else if (action.equals(MainSession.ACTION_SHOW_DOWNLOADED_DIALOG)) {
            handleRefresh();
        } else if (action.equals(MainSession.ACTION_POPUP_MAIN_ACTIVITY)) {
            requestShow();
        } else if (action.equals(ConnectHandler.ACTION_GET_NETWORK)) {
            // Arguments arrive as hostIp, name, netType, and that order must match what the sender
            // posts.
            handleNetworkInit((Integer) arguments[0], (String) arguments[1], (Integer) arguments[2]);
        } else if(action.equals(ConnectHandler.ACTION_AP_STARTED)){
            handleApEnable();
        } else if(action.equals(ConnectHandler.ACTION_AP_STOP)){
            handleApDisable();
        } else if(action.equals(START_SCREEN_ACTION)){
            // Expects a Message, a String and a Boolean, in that order.
            ScreenActivity.start(context, (Message)arguments[0], (String)arguments[1], (Boolean)arguments[2]);
        } else if (action.equals(MainSession.ACTION_LOCALE_CHANGED)) {
            requestRestartService();
        } else if (action.equals(MainSession.ACTION_ACTIVATE_CHECK)) {
            // An activation check only refreshes the menu items.
            collapseMenu();
        } else if (action.equals(DongleModule.actionInserted)) {
            startDeviceSetup();
        }else if(action.equals(MainSession.ACTION_EXIT_APP)){
            exitApp();
        }else if(action.equals(ScreenModule.actionClientRejectView)){
            sendStatusEvent((String) arguments[0], (Integer) arguments[1]);
        }else if(action.equals(AirplaySession.ACTION_CLIENT_REJECT_VIEW)){
            sendStatusEvent((String) arguments[0], (Integer) arguments[1]);
        }
    }

    /**
     * Exits through the application object when one exists; otherwise it only logs.
     */
    private void exitApp(){

        Logger.d(tag,"onExitApp");
        if(WirelessApplication.getInstance()!=null)
            WirelessApplication.getInstance().exitApp();
    }

    /**
     * A remote status of 6 posts a mastering tip with code 8, and any other status posts code 7.
     * Both carry the user name and SystemUtil.newMessage(1).
     */
    private void sendStatusEvent(String userName, int remoteStatus){
        if(remoteStatus == 6){
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 8, userName, SystemUtil.newMessage(1));
        }else {
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 7, userName, SystemUtil.newMessage(1));
        }
    }

    /**
     * Any open panel is closed first, then the devices control and the PIN view are switched
     * together to the new mode.
     */
    private void setOnlineState(boolean online) {
        clearPanel();
        mainView.setDevicesManagerVisible(online);
        pinView.setDevicesMode(online);
    }

    /**
     * Like setOnlineState, this closes any panel before switching the advanced PIN layout and the
     * PIN highlight.
     */
    private void setOfflineState(boolean offline) {
        clearPanel();
        mainView.setAdvancedPinMode(offline);
        pinView.setHighlighted(offline);
    }

    private void startDeviceSetup() {
        ProjectionStatusView.show(context);
    }

    private void collapseMenu() {
        menuView.refresh();
    }

    private void requestRestartService() {
        EasiAirService.startWithAction(context, EasiAirService.ACTION_RECREATE_PANEL);
    }

    private void handleApEnable() {
        Logger.d(tag, "onAPEnable");
        pinCodeHelper.onAPEnable();
    }

    private void handleApDisable(){
        pinCodeHelper.onAPDisable();
    }

    /**
     * PinListener callback for a network error code. It resets the ResponseSender and shows the
     * same error in both the main view and the PIN view.
     */
    @Override
    public void onStateChanged(int error) {
        Logger.d(tag, "onNetworkDisable");
        ResponseSender.getInstance().reset();
        mainView.onNetworkError(error);
        pinView.showNetworkState(error);
    }

    @Override
    public void onConnected(int hostIp, String name) {
        Logger.d(tag, "onNetworkEnable: " + hostIp);
        if( hostIp != 0 ){
            // Quotes around the name are stripped, so "\"Office\"" becomes "Office"; a hostIp of 0
            // leaves the views unchanged.
            if (name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            mainView.onNetworkChanged(hostIp, name);
            pinView.setWifiName(name);
        }
    }

    private void handleNetworkInit(int hostIp, String name, int netType){
        Logger.d(tag, "onNetworkInit: " + hostIp);

        pinCodeHelper.onNetworkInit(hostIp, name, netType);

        // The receiver is registered only after pinCodeHelper has the initial network state, so change
        // callbacks follow that state.
        registerNetworkReceiver();
    }

    /**
     * Back is handled here but still passed to super, and super's result is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Must list the same actions that onAttachedToWindow subscribed.
        unregisterStrings(new String[] { //
                ConnectHandler.ACTION_GET_PIN_NUM, //
                ConnectHandler.ACTION_GET_NETWORK, //
                ConnectHandler.ACTION_AP_STARTED, //
                ConnectHandler.ACTION_AP_STOP, //
                MainSession.ACTION_PIN_CODE_RATE_CHANGED, //
                MainSession.ACTION_PIN_SHOW_STATUS_CHANGED_SETTING, //
                MainSession.ACTION_REMOVE_FRAGMENT, //
                MainSession.ACTION_SHOW_DOWNLOADED_DIALOG, //
                MainSession.ACTION_POPUP_MAIN_ACTIVITY, //
                MainSession.ACTION_LOCALE_CHANGED, //
                MainSession.ACTION_ACTIVATE_CHECK, //
                START_SCREEN_ACTION, //
                MainSession.ACTION_MASTERING_MODE_CHANGED, //
                MainSession.ACTION_PIN_CODE_MODE_CHANGED, //
                MainSession.ACTION_EXIT_APP,  //
                DongleModule.actionInserted,  //
                ScreenModule.actionClientRejectView, //
                AirplaySession.ACTION_CLIENT_REJECT_VIEW //
        });
        // Stops the server that startBackgroundTasks started during construction.
        AirPlayHelper.getInstance().stopServer();
        // If one step in this block throws, the remaining steps in it are skipped and the error is
        // logged. The OSD and dongle cleanup after the block still runs.
        try {
            swstReceiver.unregisterActions(context);
            if (networkReceiver != null) {
                context.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
            pinCodeHelper.release();
            pinCodeHelper = null;
        } catch (Exception e) {
            Logger.error(tag, "unregisterReceiver error ", e);
        }
        OsdHelper.getInstance(context).postOsdOff();
        DongleUtil.destroyDongle();
        super.onDetachedFromWindow();
    }

    /**
     * Destroys the PIN and footer views and sets them to null, so a repeated call skips them.
     * removeViewImmediate detaches the view at once, which runs onDetachedFromWindow and its
     * cleanup.
     */
    public void release() {
        if (pinView != null) {
            pinView.destroy();
            pinView = null;
        }
        if (footerView != null) {
            footerView.destroy();
            footerView = null;
        }
        if (windowManager != null) {
            windowManager.removeViewImmediate(this);
        }
    }
}
