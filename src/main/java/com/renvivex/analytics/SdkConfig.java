package com.renvivex.analytics;

import com.renvivex.analytics.core.AppContext;
import com.renvivex.util.AppInfo;
import com.renvivex.util.DeviceIdProvider;
import com.renvivex.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 相关配置
 */
public class SdkConfig {

    /**
     * 平台
     */
    public static final String PLATFORM = "Android";
    /**
     * 版本号
     */
    public static final String VERSION = BuildConfig.VERSION_NAME;
    /**
     * deviceId, appKey and packageName are looked up through AppContext on first read and then
     * cached. A null here means "not looked up yet", so setting one back to null makes the next
     * getter look it up again.
     */
    private static String deviceId = null;
    private static boolean crashReportEnabled = false;
    private static boolean anrEnabled = false;
    /**
     * Default is 30 000 ms (30 * 1000). reset() restores the same literal, so change both
     * together.
     */
    private static long continueSessionMillis = 30 * 1000;
    private static HashMap<String, String> customParams = new HashMap<>();
    private static String userId = null;
    private static String channel = null;
    private static String appKey = null;
    private static String packageName = null;
    private static String appName = null;
    private static Map<String, Object> customObjects = new HashMap<>();
    /**
     * time in millisecond ,greater than 30000 or no effect
     */
    private static long reportIntervalMillis = 0;

    /**
     * reset all configs
     */
    public static void reset() {
        // Restores every field to its declared default. AnalyzeAgent.release() calls this, so a
        // field added above must also be reset here or it will outlive a release.
        deviceId = null;
        anrEnabled = false;
        crashReportEnabled = false;
        continueSessionMillis = 30 * 1000;
        customParams.clear();
        userId = null;
        channel = null;
        appKey = null;
        packageName = null;
        appName = null;
        customObjects.clear();
        reportIntervalMillis = 0;
    }

    /**
     * 开启/关闭 Crash 捕获，默认关闭
     *
     * @param crashReportEnabled true 开启
     */
    public static void setCrashReportEnabled(boolean crashReportEnabled) {
        SdkConfig.crashReportEnabled = crashReportEnabled;
    }

    /**
     * Crash 是否开启
     *
     * @return true 开启
     */
    public static boolean isCrashReportEnabled() {
        return crashReportEnabled;
    }

    /**
     * 是否开启 ANR 捕获
     *
     * @return true 开启
     */
    public static boolean isAnrEnabled() {
        return anrEnabled;
    }

    /**
     * 开启/关闭 ANR 捕获，默认关闭
     *
     * @param anrEnabled true 开启
     */
    public static void setAnrEnabled(boolean anrEnabled) {
        SdkConfig.anrEnabled = anrEnabled;
    }

    /**
     * 设置 SDK 内部生成 session 的规则之一
     * 默认30s
     * 应用切出后间隔多少毫秒再打开仍然使用同一 session
     *
     * @param continueSessionMillis 毫秒
     */
    public static void setContinueSessionMillis(long continueSessionMillis) {
        // Zero or negative values are logged and ignored, and the previous value stays. With 0,
        // every resume would satisfy shouldStartNewSession and start a new session.
        if (continueSessionMillis <= 0) {
            LogUtils.logError("ContinueSessionMillis <= 0");
        } else {
            SdkConfig.continueSessionMillis = continueSessionMillis;
        }
    }

    /**
     * 返回上次设置的毫秒数
     *
     * @return 上次设置的毫秒数
     */
    public static long getContinueSessionMillis() {
        return continueSessionMillis;
    }

    /**
     * 添加自定义参数
     */
    public static void putCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    /**
     * Get custom params
     *
     * @return custom params
     */
    public static Map<String, String> getCustomParams() {
        // Returns the live map, not a copy. Changes made by the caller are seen by later reads,
        // and reset() empties it in place.
        return customParams;
    }

    /**
     * 可以通过设置userId，区分服务器上的用户数量
     *
     * @param userId user id string
     */
    public static void setUserId(String userId) {
        SdkConfig.userId = userId;
    }

    /**
     * 返回设置的 userId
     *
     * @return user id, default is null
     */
    public static String getUserId() {
        return userId;
    }

    /**
     * Set channel
     *
     * @param channel 渠道
     */
    public static void setChannel(String channel) {
        SdkConfig.channel = channel;
    }

    /**
     * return current channel
     *
     * @return current channel
     */
    public static String getChannel() {
        return channel;
    }

    /**
     * Set app key
     *
     * @param appKey appKey
     */
    public static void setAppKey(String appKey) {
        SdkConfig.appKey = appKey;
    }

    /**
     * Return app key
     *
     * @return app key
     */
    public static String getAppKey() {
        // Only a null triggers the lookup, so a value given to setAppKey always wins. The
        // looked-up value is cached for later calls.
        if (appKey == null) {
            appKey = AppInfo.getAppKey(AppContext.getContext());
        }
        return appKey;
    }

    /**
     * Set package name
     *
     * @param packageName the package name associated with an android app
     */
    public static void setPackageName(String packageName) {
        SdkConfig.packageName = packageName;
    }

    /**
     * Return package name
     *
     * @return the package name associated with the app the current agent included
     */
    public static String getPackageName() {
        // Same lazy lookup and caching as getAppKey. An explicit setPackageName value takes
        // precedence.
        if (packageName == null) {
            packageName = AppInfo.getPackageName(AppContext.getContext());
        }
        return packageName;
    }

    /**
     * Return device id
     *
     * @return device id
     */
    public static String getDeviceId() {
        // Same lazy lookup and caching as getAppKey. setDeviceId overrides it, and setting null
        // brings back the lookup.
        if (deviceId == null) {
            deviceId = DeviceIdProvider.getDeviceId(AppContext.getContext());
        }
        return deviceId;
    }

    /**
     * Set device id
     *
     * @param deviceId the deviceId to set
     */
    public static void setDeviceId(String deviceId) {
        SdkConfig.deviceId = deviceId;
    }

    /**
     * Return app name
     *
     * @return app name set by setAppName()
     */
    public static String getAppName() {
        // Unlike the other app fields, there is no lookup fallback: this stays null until
        // setAppName is called.
        return appName;
    }

    /**
     * Set app name
     *
     * @param appName the appName to set
     */
    public static void setAppName(String appName) {
        SdkConfig.appName = appName;
    }

    /**
     * Report interface support object
     *
     * @param key   key
     * @param value object
     */
    public static void putCustomObject(String key, Object value) {
        customObjects.put(key, value);
    }

    /**
     * Return current custom object map
     *
     * @return the map
     */
    public static Map<String, Object> getCustomObjects() {
        // Returns the live map, so edits made through it affect later reads.
        return customObjects;
    }

    /**
     * Set report interval in millisecond
     * Interval greater than 30 seconds is valid
     *
     * @param intervalMillis interval in millisecond
     */
    public static void setReportIntervalMillis(long intervalMillis) {
        // Only values above 30 000 ms are kept. 30 000 or less is silently ignored and the old
        // value stays, which is 0 by default. ReportAgent.start() schedules periodic reports only
        // when the value is above 0.
        if (intervalMillis > 30 * 1000) {
            reportIntervalMillis = intervalMillis;
        }
    }

    /**
     * Return current report interval in millis
     *
     * @return interval in millisecond, 0 for disable，greater than 30 seconds are valid
     */
    public static long getReportIntervalMillis() {
        return reportIntervalMillis;
    }

    /**
     * Set log enabled or not
     *
     * @param logEnabled true for enabled
     */
    public static void setLogEnabled(boolean logEnabled) {
        LogUtils.setLogEnabled(logEnabled);
    }

    /**
     * Return if log enabled
     *
     * @return true for enabled
     */
    public static boolean isLogEnabled() {
        return LogUtils.getLogEnabled();
    }

    /**
     * Static-only holder. The private constructor throws, so even a reflective call cannot produce
     * an instance.
     */
    private SdkConfig() {
        throw new IllegalAccessError(Constants.MSG_UTILITY_CLASS);
    }
}
