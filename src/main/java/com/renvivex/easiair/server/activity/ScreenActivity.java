/*
 * Shows the modules that ScreenHelper tracks inside one FrameLayout, as one full view, two halves,
 * or three or four quarters, and reacts to incoming requests, bus events and keys. Each launch or
 * new intent carries a Message and a source ip. routeIntent updates the module already bound to
 * that ip, or the dispatch methods choose between adding a module, taking the whole screen,
 * posting a mastering tip or rejecting. addModule builds a module from the command type, registers
 * it with ScreenHelper and lays out by the new count. Removals and rotations re-tile through
 * modifyView, and the full-screen methods enlarge one tile and shrink it back on exit.
 */
package com.renvivex.easiair.server.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.renvivex.core.activity.BaseActivity;
import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.module.AirPlayModule;
import com.renvivex.easiair.server.module.BaseModule;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.module.MediaModule;
import com.renvivex.easiair.server.module.PhotoModule;
import com.renvivex.easiair.server.module.PlaceholderModule;
import com.renvivex.easiair.server.module.PptScreenPresenter;
import com.renvivex.easiair.server.module.ScreenShareModule;
import com.renvivex.easiair.server.receiver.HomeKeyReceiver;
import com.renvivex.easiair.server.receiver.VolumeChangeReceiver;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.BoardTypeUtils;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.MasteringHelper;
import com.renvivex.easiair.server.util.ScreenHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.util.ToastUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

public class ScreenActivity extends BaseActivity implements Callback2, HomeKeyReceiver.OnHomeKeyListener {

    private static final String EXTRA_PACKAGE_INFO = "packageInfo";
    private static final String EXTRA_IP = "ip";
    private static final String EXTRA_MONOPOLY_WINDOW = "monopoly_window";
    /**
     * The count constants are compared with ScreenHelper.getScreenCount(); MODULE_COUNT_FOUR is
     * also the cap at which routeIntent stops dispatching and forwards instead.
     */
    private static final int MODULE_COUNT_ONE = 1;
    private static final int MODULE_COUNT_TWO = 2;
    private static final int MODULE_COUNT_THREE = 3;
    private static final int MODULE_COUNT_FOUR = 4;

    private FrameLayout moduleContainer;
    private View horizontalDivider;
    private View verticalDivider;
    private View rootView;
    private HomeKeyReceiver keyClickReceiver;
    private VolumeChangeReceiver volumeChangedReceiver;
    /**
     * Cached display size that every tile size is derived from, e.g. 1920x1080 gives 960x540
     * quarters; it is refreshed only in onCreate and onConfigurationChanged.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * routeIntent reads the three extras back under the same keys, so a missing packageInfo or ip
     * makes the activity finish at once.
     */
    public static void start(Context context, Message packageInfo, String ip, boolean monopolyWindow) {
        Intent launcherIntent = new Intent(context, ScreenActivity.class);
        if (!(context instanceof Activity)) {
            // 非Activity需要添加启动创建flag
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        launcherIntent.putExtra(EXTRA_PACKAGE_INFO, packageInfo);
        launcherIntent.putExtra(EXTRA_IP, ip);
        launcherIntent.putExtra(EXTRA_MONOPOLY_WINDOW, monopolyWindow);
        context.startActivity(launcherIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(tag, "onCreate");
        // The same hashCode is passed to onActivityStop and onActivityDestroy, so ScreenHelper can
        // match this activity's lifecycle calls.
        ScreenHelper.getInstance().onActivityCreate(this.hashCode());
        Point point = new Point();
        // The size has to be known before handleIntent, because routing may lay out the first
        // module from screenWidth and screenHeight.
        getWindowManager().getDefaultDisplay().getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        registerReceivers();
        rootView = View.inflate(this, R.layout.activity_screen, null);
        setContentView(rootView);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Views must be bound before handleIntent, since routing touches the container and the
        // dividers.
        bindViews();
        handleIntent(getIntent());
        // These four actions arrive in invoke; onDestroy unsubscribes exactly the same set.
        subscribeNamed(this,
                ConnectHandler.ACTION_CLIENT_DISCONNECT,
                ConnectHandler.ACTION_MONOPOLY_WINDOW,
                ConnectHandler.ACTION_SWITCHING_CHANNEL,
                ConnectHandler.ACTION_TERMINATION_FROM_ADMIN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        Logger.d(tag, "onConfigurationChanged width:" + point.x + ", height:" + point.y);
        // 横竖屏切换
        if (screenWidth != point.x || screenHeight != point.y) {
            screenWidth = point.x;
            screenHeight = point.y;
            modifyView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onResume(this);
        Logger.d(tag, "onResume");
        // Resumes the tracked modules each time the activity comes to the foreground; onStop
        // reports the stop to ScreenHelper with this activity's hashCode.
        ScreenHelper.getInstance().resumeScreens();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsUtil.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(tag, "onStop");
        ScreenHelper.getInstance().onActivityStop(this.hashCode());
    }

    private void registerReceivers() {
        keyClickReceiver = new HomeKeyReceiver();
        keyClickReceiver.setListener(this);
        // Both receivers stay registered from onCreate until onDestroy; the home-key receiver
        // calls back into onHomeKeyPressed.
        registerReceiver(keyClickReceiver, new IntentFilter("com.evrebex.renvivex.action.key_click"));
        volumeChangedReceiver = new VolumeChangeReceiver();
        registerReceiver(volumeChangedReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    private void bindViews() {
        moduleContainer = (FrameLayout) findViewById(R.id.container);
        horizontalDivider = findViewById(R.id.horizontal_divider);
        verticalDivider = findViewById(R.id.vertical_divider);
    }

    /**
     * A relaunch from the recent-tasks list redelivers the intent of the original launch, so its
     * extras are not routed again; the service is told to take its default action and the activity
     * closes.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent
                .FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            // 从最近任务列表启动的界面
            EasiAirService.startWithAction(this, EasiAirService.ACTION_DEFAULT);
            finish();
        } else {
            routeIntent(intent);
        }
    }

    /**
     * Decision order: a module already bound to this ip wins, then a monopoly-window request, then
     * the free-slot check. For example, with four screens open and a new ip, the request goes to
     * forwardToModule instead of creating a fifth tile.
     */
    private void routeIntent(Intent intent) {
        Message packageInfo = (Message) intent.getSerializableExtra(EXTRA_PACKAGE_INFO);
        String ip = intent.getStringExtra(EXTRA_IP);
        boolean monopolyWindow = intent.getBooleanExtra(EXTRA_MONOPOLY_WINDOW, false);
        // The service is toggled before the extras are checked, so it runs even when the intent is
        // then rejected.
        EasiAirService.startWithAction(this, EasiAirService.ACTION_TOGGLE);
        if (packageInfo == null || ip == null) {
            Logger.error(tag, "onHandleModule failed for message is null or ip is null");
            finish();
            return;
        }
        if (monopolyWindow) {
            enterMonopolyWindow(packageInfo, ip);
            return;
        }
        BaseModule module = ScreenHelper.getInstance().findScreen(ip);
        if (module != null) {
            updateModule(module, packageInfo, ip);
            return;
        }
        if (ScreenHelper.getInstance().getScreenCount() < MODULE_COUNT_FOUR) {
            dispatchMessage(packageInfo, ip);
        } else {
            forwardToModule(packageInfo, ip);
        }
    }

    private void dispatchMessage(Message message, String ip) {
        // Type 10, the type createModule turns into a ScreenShareModule, never takes this direct
        // add path; any other type is added directly only while ScreenHelper reports no active
        // screen.
        if (message.getCommandType() != 10
                && !ScreenHelper.getInstance().hasActiveScreen()) {
            addModule(message, ip);
        } else {
            dispatchByMode(message, ip);
        }
    }

    private void dispatchByMode(Message message, String ip) {
        // On RK3399 boards, or when no screen is open yet, the request is simply added as another
        // tile. On other boards with screens open, an active screen leads to a rejection and an
        // idle one to a single-window takeover.
        if (!BoardTypeUtils.isRk3399() && ScreenHelper.getInstance().getScreenCount() != 0) {
            if (ScreenHelper.getInstance().hasActiveScreen()) {
                dispatchToMultipleModules(message, ip);
            } else {
                dispatchToSingleModule(message, ip);
            }
        } else {
            addModule(message, ip);
        }
    }

    private void dispatchToSingleModule(Message message, String ip) {
        if (ChannelFeatures.isMasteringMode()) {
            // In mastering mode the request is not shown: the tip is posted with the ip and
            // message, and the device's state for this command type is reset through
            // DeviceManager.
            post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 9,
                    ip, message);
            DeviceManager.getInstance().modifyDeviceMessageState(
                    ip, message.getCommandType(), 0, false);
        } else {
            enterMonopolyWindow(message, ip);
        }
    }

    private void dispatchToMultipleModules(Message message, String ip) {
        // The mastering tip is posted in both modes; the mode then decides between
        // ScreenHelper.denyRequest and a rejection with code -100.
        post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP), 9,
                ip, message);
        if (ChannelFeatures.isMasteringMode()) {
            ScreenHelper.getInstance().denyRequest(message, ip);
        } else {
            ScreenHelper.getInstance().sendRejection(message, ip, -100, "screen");
        }
    }

    private void forwardToModule(Message message, String ip) {
        // With every slot taken, mastering mode passes the request to
        // ScreenHelper.authorizeRequest; otherwise it is rejected with code -101.
        if (ChannelFeatures.isMasteringMode()) {
            ScreenHelper.getInstance().authorizeRequest(message, ip);
        } else {
            ScreenHelper.getInstance().sendRejection(message, ip, -101, "screen");
        }
    }

    private void updateModule(BaseModule existingModule, Message packageInfo, String ip) {
        // 设备位于同一个通道时更新状态；不同通道时添加一个新的模块
        if (existingModule.getModuleType() == packageInfo.getCommandType()) {
            existingModule.onMessage(packageInfo);
        } else {
            // The old module is finished before the new one is added for the same ip, so the ip is
            // not shown by two tiles at once.
            existingModule.onFinish(false, false);
            addModule(packageInfo, ip);
        }
    }

    private void enterMonopolyWindow(Message packageInfo, String ip) {
        Logger.d(tag, "onMonopolyWindow ip: " + ip);
        // Every other screen is stopped before the new module is added, and both dividers are
        // hidden because the new tile is laid out alone.
        ScreenHelper.getInstance().stopAllAndNotify();
        horizontalDivider.setVisibility(View.INVISIBLE);
        verticalDivider.setVisibility(View.INVISIBLE);
        addModule(packageInfo, ip);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.d(tag, "onNewIntent");
        handleIntent(intent);
    }

    /**
     * 添加一个模块到模块集合中，会自动更新模块在布局中的位置
     *
     * @param packageInfo 模块对应的包信息
     * @param ip          模块对应的IP地址，对应协议数据的sourcIp
     */
    private void addModule(Message packageInfo, String ip) {
        // The module handles the message before it is registered, and the layout switch then reads
        // the count that already includes it. For example, with one screen open, adding a second
        // gives count 2 and the left/right split.
        BaseModule module = createModule(packageInfo, ip);
        module.onMessage(packageInfo);
        ScreenHelper.getInstance().addScreen(module);
        switch (ScreenHelper.getInstance().getScreenCount()) {
            case MODULE_COUNT_ONE:
                showSingleModule();
                break;
            case MODULE_COUNT_TWO:
                showTwoModules();
                break;
            case MODULE_COUNT_THREE:
                showThreeModules();
                break;
            case MODULE_COUNT_FOUR:
                showFourModules();
                break;
            // For any count outside one to four, the new module's view is not added to the
            // container.
            default:
                break;
        }
        notifyModuleChanged();
    }

    private void notifyModuleChanged() {
        // The window count is broadcast after every add and remove; the focused full-screen
        // module, if any, also shows it as a bubble count.
        post(new Event(ConnectHandler.ACTION_NUMBER_OF_WINDOW), ScreenHelper.getInstance().getScreenCount());
        BaseModule fullScreenModule = ScreenHelper.getInstance().getFocusedScreen();
        if (fullScreenModule != null) {
            fullScreenModule.setBubbleCount(ScreenHelper.getInstance().getScreenCount());
        }
    }

    private void showSingleModule() {
        BaseModule module = ScreenHelper.getInstance().getScreen(0);
        // Only the single-screen case adds the view without explicit params; it then reads them
        // back from the view and sizes it to the whole display.
        moduleContainer.addView(module.getView());
        LayoutParams layoutParams = (LayoutParams) module.getView().getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        module.getView().requestLayout();
    }

    /**
     * Screens 0 to 2 are already in the container and are only moved into quadrants. Screen 3 is
     * added at index 0, so it sits beneath the existing views, which matters when one of them is
     * full screen.
     */
    private void showFourModules() {
        layoutModule(ScreenHelper.getInstance().getScreen(0),
                screenWidth / 2,
                screenHeight / 2,
                Gravity.TOP | Gravity.LEFT);
        layoutModule(ScreenHelper.getInstance().getScreen(1),
                screenWidth / 2,
                screenHeight / 2,
                Gravity.TOP | Gravity.RIGHT);
        layoutModule(ScreenHelper.getInstance().getScreen(2),
                screenWidth / 2,
                screenHeight / 2,
                Gravity.BOTTOM | Gravity.LEFT);
        BaseModule module = ScreenHelper.getInstance().getScreen(3);
        LayoutParams params = new LayoutParams(screenWidth / 2, screenHeight / 2);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        moduleContainer.addView(module.getView(), 0, params);
    }

    /**
     * Screens 0 and 1 move to the top quadrants and the new screen 2 goes bottom-left. Dividers
     * are shown only when no module is full screen.
     */
    private void showThreeModules() {
        layoutModule(ScreenHelper.getInstance().getScreen(0),
                screenWidth / 2,
                screenHeight / 2,
                Gravity.TOP | Gravity.LEFT);
        layoutModule(ScreenHelper.getInstance().getScreen(1),
                screenWidth / 2,
                screenHeight / 2,
                Gravity.TOP | Gravity.RIGHT);
        BaseModule module = ScreenHelper.getInstance().getScreen(2);
        LayoutParams params = new LayoutParams(screenWidth / 2, screenHeight / 2);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        moduleContainer.addView(module.getView(), 0, params);
        if (ScreenHelper.getInstance().getFocusedScreen() == null) {
            horizontalDivider.setVisibility(View.VISIBLE);
            verticalDivider.setVisibility(View.VISIBLE);
        }
    }

    private void showTwoModules() {
        layoutModule(ScreenHelper.getInstance().getScreen(0),
                screenWidth / 2,
                screenHeight,
                Gravity.LEFT);
        BaseModule module = ScreenHelper.getInstance().getScreen(1);
        // The second tile's height comes from SystemUtil.getScreenHeight() rather than the cached
        // screenHeight.
        LayoutParams params = new LayoutParams(screenWidth / 2, SystemUtil.getScreenHeight());
        params.gravity = Gravity.RIGHT;
        moduleContainer.addView(module.getView(), 0, params);
        if (ScreenHelper.getInstance().getFocusedScreen() == null) {
            verticalDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A full-screen module keeps its current size and only takes the new gravity, so re-tiling
     * does not shrink it; updateSurface follows every layout request.
     */
    private void layoutModule(BaseModule module, int width, int height, int gravity) {
        LayoutParams layoutParams = (LayoutParams) module.getView().getLayoutParams();
        if (!module.isFullScreen()) {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        layoutParams.gravity = gravity;
        module.getView().requestLayout();
        module.updateSurface();
    }

    @NonNull
    private BaseModule createModule(Message packageInfo, String ip) {
        BaseModule module;
        // Command types 7 and any unlisted type both produce a PlaceholderModule.
        switch (packageInfo.getCommandType()) {
            case 5:
                module = new AirPlayModule(this, ip);
                break;
            case 6:
                module = new PptScreenPresenter(this, ip);
                break;
            case 7:
                module = new PlaceholderModule(this, ip);
                break;
            case 8:
                module = new MediaModule(this, ip);
                break;
            case 9:
                // PhotoModule receives the screen count from before it is added, because addScreen
                // runs after createModule.
                module = new PhotoModule(this, ip, ScreenHelper.getInstance().getScreenCount());
                break;
            case 10:
                module = new ScreenShareModule(this, ip);
                break;
            default:
                module = new PlaceholderModule(this, ip);
                break;
        }
        return module;
    }

    @Override
    protected void onDestroy() {
        Logger.d(tag, "onDestroy");
        ScreenHelper.getInstance().onActivityDestroy(this.hashCode());
        unsubscribeNamed(ConnectHandler.ACTION_CLIENT_DISCONNECT,
                ConnectHandler.ACTION_MONOPOLY_WINDOW,
                ConnectHandler.ACTION_SWITCHING_CHANNEL,
                ConnectHandler.ACTION_TERMINATION_FROM_ADMIN);
        // Both receivers registered in registerReceivers are unregistered here, before
        // super.onDestroy.
        unregisterReceiver(keyClickReceiver);
        unregisterReceiver(volumeChangedReceiver);
        super.onDestroy();
    }

    /**
     * 从容器中移除一个模块
     *
     * @param module 被移除的模块
     * @param layout 移除模块后是否进行重新布局
     */
    public void removeModule(BaseModule module, boolean layout) {
        Logger.d(tag, "removeModule");
        // A full-screen module stops the other screens before it is removed, since they were held
        // back behind it.
        if (module.isFullScreen()) {
            ScreenHelper.getInstance().stopOthers(module);
        }
        ScreenHelper.getInstance().removeScreen(module);
        moduleContainer.removeView(module.getView());
        // The view is taken out of the container before destroy, and the count is broadcast
        // afterward. The caller chooses whether to re-tile, and re-tiling with zero screens left
        // closes the activity.
        module.destroy();
        notifyModuleChanged();
        if (layout) {
            modifyView();
        }
    }

    private void modifyView() {
        Logger.d(tag, "modifyView");
        // Zero screens closes the activity.
        switch (ScreenHelper.getInstance().getScreenCount()) {
            case 0:
                finish();
                break;
            case 1:
                relayoutSingleModule();
                break;
            case 2:
                relayoutTwoModules();
                break;
            case 3:
                relayoutThreeModules();
                break;
            case MODULE_COUNT_FOUR:
                relayoutFourModules();
                break;
            default:
                break;
        }
    }

    /**
     * Four screens reuse the three-screen layout and then move screen 3 to the bottom-right
     * quadrant.
     */
    private void relayoutFourModules() {
        relayoutThreeModules();
        layoutModule(ScreenHelper.getInstance().getScreen(3),
                screenWidth / 2,
                screenHeight / 2,
                Gravity.BOTTOM | Gravity.RIGHT);
    }

    private void relayoutThreeModules() {
        layoutModule(ScreenHelper.getInstance().getScreen(0),
                screenWidth / 2,
                screenHeight / 2,
                Gravity.TOP | Gravity.LEFT);
        layoutModule(ScreenHelper.getInstance().getScreen(1),
                screenWidth / 2,
                screenHeight / 2,
                Gravity.TOP | Gravity.RIGHT);
        layoutModule(ScreenHelper.getInstance().getScreen(2),
                screenWidth / 2,
                screenHeight / 2,
                Gravity.BOTTOM | Gravity.LEFT);
        if (ScreenHelper.getInstance().getFocusedScreen() == null) {
            horizontalDivider.setVisibility(View.VISIBLE);
            verticalDivider.setVisibility(View.VISIBLE);
        }
    }

    private void relayoutTwoModules() {
        layoutModule(ScreenHelper.getInstance().getScreen(0),
                screenWidth / 2,
                screenHeight,
                Gravity.LEFT);
        layoutModule(ScreenHelper.getInstance().getScreen(1),
                screenWidth / 2,
                screenHeight,
                Gravity.RIGHT);
        if (ScreenHelper.getInstance().getFocusedScreen() == null) {
            // The horizontal divider is hidden here because a drop from three or four screens to
            // two may have left it showing.
            horizontalDivider.setVisibility(View.INVISIBLE);
            verticalDivider.setVisibility(View.VISIBLE);
        }
    }

    private void relayoutSingleModule() {
        layoutModule(ScreenHelper.getInstance().getScreen(0),
                screenWidth,
                screenHeight,
                Gravity.CENTER);
        // A lone module is centered at full size, and both dividers are hidden whether or not it
        // is focused.
        horizontalDivider.setVisibility(View.INVISIBLE);
        verticalDivider.setVisibility(View.INVISIBLE);
    }

    @Override
    public void invoke(Event event, Object... args) {
        // The arguments are cast by position. A disconnect carries the ip, a monopoly-window event
        // carries ip, mode flag and target, and an admin termination carries a string and a byte
        // for MasteringHelper.
        if (event.getAction().equals(ConnectHandler.ACTION_CLIENT_DISCONNECT)) {
            handleChannelSelected((String) args[0]);
        } else if (event.getAction().equals(ConnectHandler.ACTION_MONOPOLY_WINDOW)) {
            handleFullScreen(((String) args[0]), ((Boolean) args[1]), (int) args[2]);
        } else if (event.getAction().equals(ConnectHandler.ACTION_SWITCHING_CHANNEL)) {
            switchChannel();
        } else if (event.getAction().equals(ConnectHandler.ACTION_TERMINATION_FROM_ADMIN)) {
            MasteringHelper.getInstance().stopFunctionByType((String) args[0], (byte) args[1]);
        }
    }

    private void handleFullScreen(String ip, boolean isFullScreenMode, int target) {
        Logger.d(tag, "onHandleFullScreen: " + ip + " ,isFullScreen: " + isFullScreenMode);
        if (isFullScreenMode) {
            startFullScreen(ip, target);
        } else {
            exitFullScreen(ip, target);
        }
    }

    private void switchChannel() {
        Logger.d(tag, "onSwitchingChannel");
        // Clears every screen through ScreenHelper; the pressed home key takes the same path.
        ScreenHelper.getInstance().clearAll();
    }

    private void handleChannelSelected(String ip) {
        removeModuleByIp(ip);
    }

    /**
     * 根据ip地址找到对应的模块，并从模块集合中移除该模块
     *
     * @param ip 模块对应的ip地址，对应协议数据的sourIp
     */
    private void removeModuleByIp(String ip) {
        BaseModule module = ScreenHelper.getInstance().findScreen(ip);
        if (module != null) {
            removeModule(module, true);
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onHomeKeyPressed() {
        Logger.d(tag, "onClickHomeKey");
        ScreenHelper.getInstance().clearAll();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 控制PPT
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            pageUp();
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            pageDown();
        }
        // The page keys are forwarded to ScreenHelper first; the event still goes on to the
        // superclass either way.
        return super.onKeyUp(keyCode, event);
    }

    private void pageDown() {
        Logger.d(tag, "onPageDown");
        // dispatchToMirrorScreen takes 2 for page down and 1 for page up; false means no screen
        // took the key, and the user sees a toast.
        if (!ScreenHelper.getInstance().dispatchToMirrorScreen(2)) {
            ToastUtil.showToast(this, R.string.ppt_operate_disable);
        }
    }

    private void pageUp() {
        Logger.d(tag, "onPageUp");
        if (!ScreenHelper.getInstance().dispatchToMirrorScreen(1)) {
            ToastUtil.showToast(this, R.string.ppt_operate_disable);
        }
    }

    @Override
    public void finish() {
        Logger.d(tag, "finish");
        // Every call to finish, including the recent-tasks, bad-intent and zero-screen paths,
        // starts the service with ACTION_RESUME first.
        EasiAirService.startWithAction(this, EasiAirService.ACTION_RESUME);
        super.finish();
    }

    /**
     * 开始进入某路全屏
     *
     * @param ip   对应的ip地址
     * @param flag 分屏标记
     */
    public void startFullScreen(String ip, int flag) {
        Logger.d(tag, "onStartFullScreen: " + ip);
        BaseModule preFullScreenModule = ScreenHelper.getInstance().getFocusedScreen();
        BaseModule baseModule = ScreenHelper.getInstance().findScreen(ip);
        // Focusing the module that is already full screen returns at once. Otherwise the previous
        // one is shrunk back, marked with 1 and paused before the new target is looked up, so a
        // missing target still leaves the previous one restored.
        if (preFullScreenModule != null) {
            if (preFullScreenModule == baseModule) {
                Logger.d(tag, "onStartFullScreen: preFullScreenModule == baseModule");
                return;
            }
            restoreModuleLayout(preFullScreenModule);
            preFullScreenModule.setFullScreen(1);
            preFullScreenModule.pause();
        }
        if (baseModule == null) {
            Logger.error(tag, "onStartFullScreen: module is null");
            return;
        }
        // The other screens are paused, the target is raised and enlarged, and only then given its
        // split flag and resumed.
        ScreenHelper.getInstance().pauseOthers(baseModule);

        showFullScreenModule(baseModule);

        baseModule.setSplitScreen(flag);
        baseModule.resume();
    }

    private void showFullScreenModule(BaseModule module) {
        // bringToFront draws this tile over the rest, and resizeModule ignores the full-screen
        // flag, so the tile covers the whole display.
        module.getView().bringToFront();
        resizeModule(module, screenWidth, screenHeight);
        horizontalDivider.setVisibility(View.INVISIBLE);
        verticalDivider.setVisibility(View.INVISIBLE);
    }

    /**
     * 退出某路全屏
     *
     * @param ip   全屏退出的窗口的ip
     * @param flag 标记
     */
    public void exitFullScreen(String ip, int flag) {
        BaseModule baseModule = ScreenHelper.getInstance().findScreen(ip);
        if (baseModule == null) {
            Logger.error(tag, "onExitFullScreen: module is null");
            return;
        }
        // Only a module that is actually full screen is shrunk. It then takes the caller's flag,
        // and the other screens are stopped.
        if (baseModule.isFullScreen()) {
            restoreModuleLayout(baseModule);
            baseModule.setFullScreen(flag);
            ScreenHelper.getInstance().stopOthers(baseModule);
        }
    }

    private void restoreModuleLayout(BaseModule module) {
        int screenCount = ScreenHelper.getInstance().getScreenCount();
        if (screenCount == 1) {
            //只有一路全屏恢复到原大小不用修改
            return;
        }
        // With two screens the tile becomes a half of full height; with three or four it becomes a
        // quarter. For example, 1920x1080 with three screens gives 960x540. Gravity is kept from
        // the earlier layout.
        int width = screenWidth / 2;
        int height;
        verticalDivider.setVisibility(View.VISIBLE);
        if (screenCount < MODULE_COUNT_THREE) {
            height = screenHeight;
        } else {
            height = screenHeight / 2;
            horizontalDivider.setVisibility(View.VISIBLE);
        }
        resizeModule(module, width, height);
    }

    /**
     * 调整模块的大小
     *
     * @param baseModule module
     * @param width      width
     * @param height     height
     */
    public void resizeModule(BaseModule baseModule, int width, int height) {
        // Unlike layoutModule, the size is applied even to a full-screen module and the gravity is
        // left as it was.
        LayoutParams params = (LayoutParams) baseModule.getView().getLayoutParams();
        params.width = width;
        params.height = height;
        baseModule.getView().requestLayout();
        baseModule.updateSurface();
    }

}
