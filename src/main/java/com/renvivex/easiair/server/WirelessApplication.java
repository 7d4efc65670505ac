/*
 * Sets up the application only in its main process, in a fixed order: crash reporting, the Bugly
 * upgrade SDK, analytics parameters, then PIN mode, activation, logging and the EventBus modules.
 * One teardown, releaseResources, is shared by the crash callback, onTerminate and exitApp, and
 * stops the bus before the network, display, service and peer components. The memory callbacks
 * clear the Glide caches and, on trim, both frame pools. attachBaseContext publishes the
 * application to AppContext before onCreate runs, in every process.
 */
package com.renvivex.easiair.server;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.evrebex.tv.airplay.R;
import com.renvivex.activatelib.core.LicenseManager;
import com.renvivex.activatelib.core.RegisterManager;
import com.renvivex.commons.utils.CrashHandler;
import com.renvivex.commons.utils.NetworkUtil;
import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.DongleModule;
import com.renvivex.easiair.server.handler.HeartbeatModule;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.module.PayloadPool;
import com.renvivex.easiair.server.module.VideoFramePool;
import com.renvivex.easiair.server.net.BuglyUpdateManager;
import com.renvivex.easiair.server.net2.ChannelManager;
import com.renvivex.easiair.server.net2.DataReceiver;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.OsdHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.service.ScreenMirroringService;
import com.renvivex.easiair.server.webrtc.PeerFactory;
import com.renvivex.log.Logger;
import com.renvivex.pinlib.PINManager;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.upgrade.UpgradeListener;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import java.io.File;

public class WirelessApplication extends Application {

    private static final String TAG = WirelessApplication.class.getSimpleName();

    /**
     * Assigned only at the end of onCreate in the main process, so getInstance returns null in
     * other processes and while initialization is still running.
     */
    private static WirelessApplication sInstance;

    public static WirelessApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Secondary processes skip all initialization below; isMainProcess compares the current
        // process name with the package name.
        if (isMainProcess()) {
            initCrashReporting();
            initBugly();
            initStatsParams();
            initModules();
            sInstance = this;
        }
    }

    private void initModules() {
        // PIN mode and activation are set up before Logger.init and before any bus module starts.
        initPinManager();
        initActivation();

        Logger.init(getApplicationContext(), false, true, 7);

        OsdHelper.getInstance(this);
        // All four modules are registered before onStart starts the bus.
        EventBus.getInstance().registerModule(HeartbeatModule.class);
        EventBus.getInstance().registerModule(ConnectHandler.class);
        EventBus.getInstance().registerModule(MainSession.class);
        EventBus.getInstance().registerModule(DongleModule.class);
        EventBus.getInstance().onStart();
    }

    private void initPinManager() {
        // The PIN format follows ChannelFeatures.isAdvancedPinMode, set once at startup.
        PINManager.setHexMode(ChannelFeatures.isAdvancedPinMode());
    }

    /**
     * The bus is stopped first, then the response sender, channel manager and data receiver are
     * released, followed by the OSD helper, both services and the peer factory.
     */
    private void releaseResources() {
        EventBus.getInstance().onStop();
        ResponseSender.getInstance().release();
        ChannelManager.getInstance().release();
        DataReceiver.getInstance().release();
        OsdHelper.getInstance(this).release();
        EasiAirService.stopEasiAir(this);
        ScreenMirroringService.stopMirroring(this);
        PeerFactory.getInstance().dispose();
    }

    private void initCrashReporting() {
        String crashFolder = null;
        // Crash files go to the external ".crash" folder when storage is mounted, otherwise to a
        // ".crash" folder under the cache directory; both paths end with a separator.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            crashFolder = getExternalFilesDir(".crash").getPath() + File.separator;
        } else {
            crashFolder = getCacheDir() + File.separator + ".crash" + File.separator ;
        }

        new CrashHandler.Builder(this).setAppName(getString(R.string.app_name))
                .setCrashFolder(crashFolder)
                .setCrashCallback(new CrashHandler.ICrashHandlerCallback() {
                    @Override
                    public void onCrash(Throwable e) {
                        // The trace is printed and all resources are released before the crash
                        // proceeds.
                        e.printStackTrace();
                        releaseResources();
                    }
                }).build();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppContext.setContext(this);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on devices teardown
        // comes from the crash callback or exitApp.
        releaseResources();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        com.bumptech.glide.Glide.get(this).clearMemory();
        Logger.info(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Every trim level, not only severe ones, empties both frame pools along with Glide's
        // cache.
        com.bumptech.glide.Glide.get(this).trimMemory(level);
        VideoFramePool.clear();
        PayloadPool.clear();
        Logger.info(TAG, "onTrimMemory level:" + level);
        super.onTrimMemory(level);
    }

    /**
     * Automatic upgrade checks and notifications are off, APKs are saved to the public Downloads
     * directory, and Wi-Fi auto-download is on; all of these flags and both listeners are set
     * before Bugly.init.
     */
    private void initBugly() {
        Beta.autoInit = true;
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Beta.enableNotification = false;
        Beta.autoDownloadOnWifi = true;
        Beta.autoCheckUpgrade = false;
        // A null strategy is ignored. Otherwise the result is recorded, and a manual check stops
        // there. For an automatic check with the APK already downloaded (matched by apkMd5), the
        // dialog event is posted and the download is marked complete. Otherwise the APK directory
        // is cleared, then a download starts when the network is up, or an error is reported when
        // offline.
        Beta.upgradeListener = new UpgradeListener() {
            @Override
            public void onUpgrade(int ret, UpgradeInfo strategy, boolean isManual, boolean isSilence) {
                if (strategy != null) {
                    Logger.debug(TAG,"onUpgrade" + " has new version" + " isManual:" + isManual);
                    BuglyUpdateManager.getInstance().onCheckResult(true,strategy);
                    if (isManual || BuglyUpdateManager.getInstance().isApkDownloaded(strategy.apkMd5)) {
                        if (!isManual) {
                            Logger.debug(TAG,"onUpgrade" + " upgradeInfo:" + strategy.newFeature);
                            postUpgradeEvent();
                            BuglyUpdateManager.getInstance().onDownloadComplete();
                        }
                    } else {
                        BuglyUpdateManager.getInstance().clearApkDir();
                        if (NetworkUtil.isNetworkAvailable(WirelessApplication.this)) {
                            BuglyUpdateManager.getInstance().startDownload(true);
                        } else {
                            BuglyUpdateManager.getInstance().onDownloadError();
                        }
                    }
                }
            }
        };

        Beta.upgradeStateListener = new UpgradeStateListener() {
            @Override
            public void onUpgradeSuccess(boolean isManual) {
                Logger.debug(TAG,"upgrade_success " +
                        "md5: " + Beta.getStrategyTask().getMD5() + ", " +
                        "isManual:" + isManual);
                BuglyUpdateManager.getInstance().checkCompletedTask();
            }

            @Override
            public void onUpgradeFailed(boolean isManual) {
                Logger.debug(TAG,"upgrade_failed" + " isManual:" + isManual);
                BuglyUpdateManager.getInstance().onDownloadError();
            }

            @Override
            public void onUpgrading(boolean isManual) {
                Logger.debug(TAG,"upgrade_checking" + " isManual:" + isManual);
            }

            @Override
            public void onDownloadCompleted(boolean isManual) {
                // When the manager's listener is disabled, the task file is redirected before the
                // dialog event is posted and completion is reported.
                Logger.debug(TAG, "onDownloadCompleted: " + isManual + ", " +
                        Beta.getStrategyTask().getSaveFile().getAbsolutePath());
                if (!BuglyUpdateManager.getInstance().isListenerEnabled()) {
                    BuglyUpdateManager.getInstance().redirectTaskFile(Beta.getStrategyTask(), "/test", true);
                }
                postUpgradeEvent();
                BuglyUpdateManager.getInstance().onDownloadComplete();
            }

            @Override
            public void onUpgradeNoVersion(boolean isManual) {
                Logger.debug(TAG,"upgrade_no_version" + " isManual:" + isManual);
                BuglyUpdateManager.getInstance().onCheckResult(false, null);
            }
        };

        // Runs last, after every Beta field and listener above is in place.
        Bugly.init(getApplicationContext(), getString(com.renvivex.screensharepro.server.R.string.bugly_app_id), true);
    }

    private void postUpgradeEvent() {
        EventBus.getInstance().post(new Event(MainSession.ACTION_SHOW_DOWNLOADED_DIALOG));
    }

    private boolean isMainProcess() {
        // This returns true only when the current process name equals the package name exactly.
        String processName = SystemUtil.getCurrentProcessName(getApplicationContext());
        return getPackageName().equals(processName);
    }

    private void initStatsParams() {
        // The user ID comes from the channel string resource; the fixed platform values and device
        // metrics are logged before AnalyticsUtil.init.
        AnalyticsUtil.setUserId(getString(com.renvivex.screensharepro.server.R.string.channel));
        AnalyticsUtil.logEventValue("platform", "Android");
        AnalyticsUtil.logEventValue("platform_type", "Server");
        AnalyticsUtil.logEventValue("screen_size", Double.valueOf(SystemUtil.getScreenDiagonalInches()));
        AnalyticsUtil.logEventValue("mem", Double.valueOf(SystemUtil.getTotalMemory()));
        AnalyticsUtil.logEventValue("os_bit", Integer.valueOf(SystemUtil.getCpuBits()));
        AnalyticsUtil.init(this);
    }

    private void initActivation() {
        int toggle = getApplicationContext().getResources()
                .getInteger(com.renvivex.screensharepro.server.R.integer.register_toggle);
        // A toggle value of 2 selects LicenseManager; any other value falls back to
        // RegisterManager.
        if (toggle == 2) {
            LicenseManager.init(this, false);
        } else {
            RegisterManager.init(this, false);
        }
    }

    /**
     * Releases everything, then System.exit(0) ends the process, so this never returns.
     */
    public void exitApp() {
        releaseResources();
        System.exit(0);
    }
}
