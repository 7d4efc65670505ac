/*
 * Writes log lines to Android's Log at debug, info, error or warn level, each prefixed with the
 * calling file, method and line. Android output happens only after setLogEnabled(true). Copies to
 * stdout, without the throwable, happen whenever setPrintToStdout(true) is set, whatever
 * logEnabled is. These flags are static and shared by the whole process.
 */
package com.renvivex.util;

import android.util.Log;

public class LogUtils {
    private static final boolean VERBOSE_ENABLED = true;
    private static final boolean DEBUG_ENABLED = true;
    private static final boolean ERROR_ENABLED = true;
    private static final boolean WARN_ENABLED = true;

    /**
     * Index into a freshly built stack trace: 0 is buildLogMessage, 1 the public log method, and 2
     * that method's caller. Calling buildLogMessage from any other depth would name the wrong
     * frame.
     */
    private static final int CALLER_STACK_DEPTH = 2;

    private static String logTag = "FridayReportSDK";

    private static boolean logEnabled = false;

    private static boolean printToStdout = false;

    private LogUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static void logDebug(String info) {
        if (logEnabled && DEBUG_ENABLED) {
            Log.d(logTag, buildLogMessage(info));
        }

        if (printToStdout) {
            System.out.println(buildLogMessage(info));
        }
    }

    /**
     * Gated by VERBOSE_ENABLED, though it writes at info level.
     */
    public static void logInfo(String info) {
        if (logEnabled && VERBOSE_ENABLED) {
            Log.i(logTag, buildLogMessage(info));
        }

        if (printToStdout) {
            System.out.println(buildLogMessage(info));
        }
    }

    public static void logError(String info) {
        if (logEnabled && ERROR_ENABLED) {
            Log.e(logTag, buildLogMessage(info));
        }

        if (printToStdout) {
            System.out.println(buildLogMessage(info));
        }
    }

    public static void logError(String info, Throwable throwable) {
        if (logEnabled && ERROR_ENABLED) {
            Log.e(logTag, buildLogMessage(info), throwable);
        }

        if (printToStdout) {
            System.out.println(buildLogMessage(info));
        }
    }

    public static void logWarn(String info, Throwable tr) {
        if (logEnabled && WARN_ENABLED) {
            Log.w(logTag, buildLogMessage(info), tr);
        }

        if (printToStdout) {
            System.out.println(buildLogMessage(info));
        }
    }

    // 前缀为调用者的文件名、方法名和行号
    private static String buildLogMessage(String info) {
        // The trace comes from an Exception created here, so the caller's frame sits at a fixed
        // depth from this method. Example result: MainActivity.java|onCreate|42|started.
        Exception exception = new Exception();
        return exception.getStackTrace()[CALLER_STACK_DEPTH].getFileName() + "|" + exception.getStackTrace()[CALLER_STACK_DEPTH].getMethodName() + "|" +
                exception.getStackTrace()[CALLER_STACK_DEPTH].getLineNumber() + "|" + info;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static boolean getLogEnabled() {
        return logEnabled;
    }

    public static void setPrintToStdout(boolean printToStdout) {
        LogUtils.printToStdout = printToStdout;
    }
}
