/*
 * Turns a throwable's printed stack trace, including its causes, into a String by printing it into
 * an in-memory StringWriter.
 */
package com.renvivex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtils {
    private StackTraceUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter printWriter = new PrintWriter(sw, true);
        throwable.printStackTrace(printWriter);
        return sw.getBuffer().toString();
    }
}
