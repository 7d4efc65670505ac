/*
 * Wraps android.util.Log with one on/off flag per level. Each level has three overloads: a plain
 * message, a String.format pattern with arguments, and an object whose simple class name becomes
 * the tag. The object overloads delegate to the format overloads. The throwable variants of e turn
 * the stack trace into text and log it through e(String, String).
 */
package com.renvivex.dongle.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * App log
 */
public final class RLog {

    /**
     * All five flags are compile-time constants. Setting one to false lets the compiler drop that
     * level's branches, including their String.format work.
     */
    private static final boolean V = true;
    private static final boolean D = true;
    private static final boolean I = true;
    private static final boolean W = true;
    private static final boolean E = true;

    private RLog() {

    }

    /** VERBOSE */
    public static void v(String tag, String msg) {
        if (V) {
            Log.v(tag, msg);
        }
    }

    /**
     * Formatting runs only when the level is enabled. A pattern and arguments that do not match
     * throw IllegalFormatException from String.format instead of logging.
     */
    public static void v(String tag, String format, Object... args) {
        if (V) {
            Log.v(tag, String.format(format, args));
        }
    }

    /**
     * The tag is the runtime class's simple name, so a subclass logs under its own name, and an
     * anonymous class gets an empty tag.
     */
    public static void v(Object obj, String format, Object... args) {
        v(obj.getClass().getSimpleName(), format, args);
    }

    /** DEBUG */
    public static void d(String tag, String msg) {
        if (D) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (D) {
            Log.d(tag, String.format(format, args));
        }
    }

    public static void d(Object obj, String format, Object... args) {
        d(obj.getClass().getSimpleName(), format, args);
    }

    /** INFO */
    public static void i(String tag, String msg) {
        if (I) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (I) {
            Log.i(tag, String.format(format, args));
        }
    }

    public static void i(Object obj, String format, Object... args) {
        i(obj.getClass().getSimpleName(), format, args);
    }

    /** WARN */
    public static void w(String tag, String msg) {
        if (W) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (W) {
            Log.w(tag, String.format(format, args));
        }
    }

    public static void w(Object obj, String format, Object... args) {
        w(obj.getClass().getSimpleName(), format, args);
    }

    /** ERROR */
    public static void e(String tag, String msg) {
        if (E) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (E) {
            Log.e(tag, String.format(format, args));
        }
    }

    public static void e(Object obj, String format, Object... args) {
        e(obj.getClass().getSimpleName(), format, args);
    }

    /** EXCEPTION **/
    public static void e(String tag, Throwable tr) {
        if (E) {
            // Routes through e(String, String), so the whole stack trace text becomes the message.
            e(tag, getStackTraceString(tr));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (E) {
            // The message and the trace are joined by a single newline.
            e(tag, msg + '\n' + getStackTraceString(tr));
        }
    }

    private static String getStackTraceString(Throwable tr) {
        String ret;
        // A null throwable contributes an empty string, so e(tag, msg, null) logs the message
        // followed by a newline.
        if (tr == null) {
            ret = "";
        } else {
            // 256 is only the initial buffer size; the StringWriter grows to fit the whole trace.
            StringWriter stringWriter = new StringWriter(256);
            PrintWriter printWriter = new PrintWriter(stringWriter, false);
            tr.printStackTrace(printWriter);
            printWriter.flush();
            ret = stringWriter.toString();
        }
        return ret;
    }
}
