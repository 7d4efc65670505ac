/*
 * A singleton uncaught-exception handler that reports a thread's uncaught throwable as a Java
 * crash, ends the analytics session and logs the trace to logcat under the "System.err" tag. The
 * finally block kills the current process, so the process ends even when reporting throws.
 */
package com.renvivex.analytics.core.crash;

import android.os.Process;
import android.util.Log;

import com.renvivex.analytics.AnalyzeAgent;
import com.renvivex.util.StackTraceUtils;

public class JavaCrashHandler implements Thread.UncaughtExceptionHandler {
    private static volatile JavaCrashHandler instance;

    private JavaCrashHandler() {
    }

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock once the single
     * instance has been published.
     */
    public static JavaCrashHandler getInstance() {
        if (instance == null) {
            synchronized (JavaCrashHandler.class) {
                if (instance == null) {
                    instance = new JavaCrashHandler();
                }
            }
        }
        return instance;
    }

    @Override
    @SuppressWarnings("LineLength")
    public void uncaughtException(Thread t, Throwable e) {
        try {
            AnalyzeAgent.reportJavaCrash(StackTraceUtils.stackTraceToString(e));
            AnalyzeAgent.endSession();
            Log.e("System.err", StackTraceUtils.stackTraceToString(e));
        } finally {
            // just kill process
            Process.killProcess(Process.myPid());
        }
    }
}
