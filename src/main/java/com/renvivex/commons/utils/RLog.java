/*
 * Thin wrapper over android.util.Log whose per-level boolean constants decide which calls reach
 * the system log. Each level offers a plain message, a String.format message with arguments, and
 * an object-tagged form that uses the caller's runtime class simple name as the tag. The error
 * level can also append the printed stack trace of a Throwable.
 */
package com.renvivex.commons.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging wrapper. Verbose and debug output is disabled; info, warning and error output is enabled.
 * <PRE>
 * 	RLog.i(tag, "Some execution completed"); 			=&gt; output some message
 * 	RLog.i(tag, "The value: %d", value); 				=&gt; output formatted message
 * 	RLog.i(obj, "Some execute completed");				=&gt; output using obj class's simpleName as the tag
 * </PRE>
 * 
 */
public final class RLog {
	
	/**
	 * These are compile-time constants, so the disabled v and d bodies never run; changing a
	 * constant to true is the only switch for its level.
	 */
	private static final boolean V = false;
	private static final boolean D = false;
	private static final boolean I = true;
	private static final boolean W = true;
	private static final boolean E = true;

	private RLog() {
	}

	public static void v(String tag, String msg) {
		if (V) {
			Log.v(tag, msg);
		}
	}

	public static void v(String tag, String msg, Object... args) {
		if (V) {
			Log.v(tag, String.format(msg, args));
		}
	}

	/**
	 * Unlike in i, w and e, the tag here is computed before the level check, so who is
	 * dereferenced even while verbose output is off.
	 */
	public static void v(Object who, String msg, Object... args) {
		String tag = who.getClass().getSimpleName();
		v(tag, msg, args);
	}

	public static void d(String tag, String msg) {
		if (D) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Object... args) {
		if (D) {
			Log.d(tag, String.format(msg, args));
		}
	}

	public static void d(Object who, String msg, Object... args) {
		String tag = who.getClass().getSimpleName();
		d(tag, msg, args);
	}

	public static void i(String tag, String msg) {
		if (I) {
			Log.i(tag, msg);
		}
	}

	public static void i(String tag, String msg, Object... args) {
		if (I) {
			Log.i(tag, String.format(msg, args));
		}
	}

	public static void i(Object who, String msg, Object... args) {
		if (I) {
			String tag = who.getClass().getSimpleName();
			i(tag, msg, args);
		}
	}

	public static void w(String tag, String msg) {
		if (W) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Object... args) {
		if (W) {
			Log.w(tag, String.format(msg, args));
		}
	}

	public static void w(Object who, String msg, Object... args) {
		if (W) {
			String tag = who.getClass().getSimpleName();
			w(tag, msg, args);
		}
	}

	public static void e(String tag, String msg) {
		if (E) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Object... args) {
		if (E) {
			Log.e(tag, String.format(msg, args));
		}
	}

	public static void e(Object who, String msg, Object... args) {
		if (E) {
			String tag = who.getClass().getSimpleName();
			e(tag, msg, args);
		}
	}

	/**
	 * Routes through the two-argument e, so the whole stack trace goes out as one log entry under
	 * the tag.
	 */
	public static void e(String tag, Throwable throwable) {
		if (E) {
			e(tag, getStackTraceString(throwable));
		}
	}

	public static void e(String tag, String msg, Throwable throwable) {
		if (E) {
			e(tag, msg + "\n" + getStackTraceString(throwable));
		}
	}

	private static String getStackTraceString(Throwable throwable) {
		// A null throwable contributes an empty string, so e(tag, msg, null) logs msg followed by
		// a lone newline.
		if (throwable == null) {
			return "";
		}
		// The trace is printed into an in-memory buffer, and the flush makes sure everything
		// written through the PrintWriter lands there before it is read.
		final StringWriter sw = new StringWriter(256);
		final PrintWriter pw = new PrintWriter(sw, false);
		throwable.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
	
}
