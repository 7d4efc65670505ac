package com.renvivex.analytics;

import android.content.Context;

import com.renvivex.analytics.core.AppContext;
import com.renvivex.analytics.core.ReportAgent;
import com.renvivex.analytics.core.crash.JavaCrashHandler;
import com.renvivex.analytics.core.crash.handler.AnrWatchDog;
import com.renvivex.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据统计入口
 * 开发者主要通过此类调用SDK的各项功能
 */
public class AnalyzeAgent {

    /**
     * Cached ReportAgent. release() nulls it, so the next call fetches a fresh singleton.
     */
    private static ReportAgent agent;
    private static boolean initialized = false;

    private AnalyzeAgent() {
        throw new IllegalAccessError(Constants.MSG_UTILITY_CLASS);
    }

    /**
     * SDK初始化, 必须在使用其他功能之前调用, 否则功能不工作
     *
     * @param context application context
     */
    public static void init(Context context) {
        // A second init is a no-op: the context, crash handler and ANR watchdog are set only on
        // the first call after startup or after release().
        if (initialized) {
            LogUtils.logInfo("FridayAnalyzeAgent has been initialized");
            return;
        }
        initialized = true;
        AppContext.setContext(context);
        getAgent().start();
        // The crash and ANR flags are read only here, so setCrashReportEnabled and setAnrEnabled
        // must be called before init to take effect.
        if (SdkConfig.isCrashReportEnabled()) {
            // Replaces whatever default handler the process had before.
            Thread.setDefaultUncaughtExceptionHandler(JavaCrashHandler.getInstance());
        }
        if (SdkConfig.isAnrEnabled()) {
            AnrWatchDog.getInstance().start();
        }
    }

    /**
     * 释放Friday SDK
     * 释放SDK使用的资源并重置配置
     */
    public static void release() {
        LogUtils.logInfo("release friday sdk");
        initialized = false;
        if (getAgent() != null) {
            getAgent().release();
            agent = null;
        }
        AppContext.clear();
        // Config is reset last, so any settings such as crash reporting must be applied again
        // before the next init().
        SdkConfig.reset();
    }

    /**
     * 在 Activity 的 onResume() 中调用，与 onActivityPause 成对出现
     *
     * @param context activity指针
     */
    public static void onActivityResume(Context context) {
        // getAgent() always creates the agent on demand. Before init(), this builds a ReportAgent
        // whose start() has not run, so no session listener is registered.
        if (getAgent() != null) {
            getAgent().onActivityResume(context);
        }
    }

    /**
     * 在 Activity 的 onPause() 中调用，与 onActivityResume 成对出现
     *
     * @param context activity指针
     */
    public static void onActivityPause(Context context) {
        if (getAgent() != null) {
            getAgent().onActivityPause(context);
        }
    }

    /**
     * 可用于统计按钮点击量等，此接口在后台会是一个事件
     *
     * @param code 本次事件的code
     */
    public static void trackEvent(String code) {
        if (getAgent() != null) {
            getAgent().trackEvent(code);
        }
    }

    /**
     * 此接口与 onPageStop 成对出现
     * 此接口标识一个页面开始，可以统计访问量，功能使用率，停留时长
     *
     * @param pageName 本页面的名字
     */
    public static void onPageStart(String pageName) {
        if (getAgent() != null) {
            getAgent().onPageStart(pageName);
        }
    }

    /**
     * 此接口与 onPageStart 成对出现
     * 此接口标识一个页面结束，可以统计访问量，功能使用率，停留时长
     *
     * @param pageName 本页面的名字
     */
    public static void onPageStop(String pageName) {
        if (getAgent() != null) {
            getAgent().onPageStop(pageName);
        }
    }

    /**
     * 可用于统计按钮点击量等，此接口在后台会是一个事件
     *
     * @param code  本次事件的code
     * @param value 本次事件携带的 值，一般用于区别触发多个code的事件
     */
    public static void trackEventWithValue(String code, String value) {
        if (getAgent() != null) {
            getAgent().trackEventWithValue(code, value);
        }
    }

    /**
     * 可用于统计按钮点击量等，此接口在后台会是一个事件
     *
     * @param code  本次事件的code
     * @param key   此事件的值的key
     * @param value 此事件的值的value
     */
    public static void trackEventWithObject(String code, String key, Object value) {
        // Wraps the single pair in a new map. HashMap accepts a null key or a null value.
        Map<String, Object> paramToValue = new HashMap<>();
        paramToValue.put(key, value);
        trackEventWithParams(code, paramToValue);
    }

    /**
     * 可用于统计按钮点击量等，此接口在后台会是一个事件
     *
     * @param code  本次事件的code
     * @param paramToValue 此事件携带的值的key-value集合
     */
    public static void trackEventWithParams(String code, Map<String, Object> paramToValue) {
        if (getAgent() != null) {
            getAgent().trackEventWithParams(code, paramToValue);
        }
    }

    /**
     * 立即上报已记录的数据
     */
    public static void flush() {
        if (getAgent() != null) {
            getAgent().flushReports();
        }
    }

    /**
     * 用于上报错误日志
     *
     * @param type 错误的类型
     * @param msg  错误的详情描述
     */
    public static void reportError(String type, String msg) {
        if (getAgent() != null) {
            getAgent().reportError(type, msg);
        }
    }

    /**
     * 结束当前 session，记录当前页面
     */
    public static void endSession() {
        if (getAgent() != null) {
            getAgent().endSession();
        }
    }

    /**
     * 上传崩溃日志给服务端
     *
     * @param revertDesc 崩溃的描述
     */
    public static void reportJavaCrash(String revertDesc) {
        reportError(ReportKeys.CrashType.JAVA_CRASH, revertDesc);
    }

    /**
     * 返回 SDK 应用 Context
     *
     * @return application context
     */
    public static Context getContext() {
        return AppContext.getContext();
    }

    /**
     * 返回当前 session id
     * get the current session id
     *
     * @return session id
     */
    public static String getSessionId() {
        // Null until a session has been started by init() or an activity resume.
        return getAgent() != null ? getAgent().getSessionId() : null;
    }

    /**
     * Lazily fetches the singleton. After release() this yields a newly built ReportAgent.
     */
    private static ReportAgent getAgent() {
        if (agent == null) {
            agent = ReportAgent.getInstance();
        }
        return agent;
    }
}
