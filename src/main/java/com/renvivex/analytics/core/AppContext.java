/*
 * Keeps one static Context for the whole process: setContext replaces it, clear drops it, and
 * getContext returns null before setContext has run or after clear.
 */
package com.renvivex.analytics.core;

import android.content.Context;

/**
 * Holds the context the SDK was initialised with.
 */
public class AppContext {

    private static Context context;

    private AppContext() {
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static void clear() {
        context = null;
    }
}
