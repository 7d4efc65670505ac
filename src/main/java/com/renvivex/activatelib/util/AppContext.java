/*
 * Holds one process-wide Context that PreferenceUtil and DeviceInfo read; init or setContext must
 * run first.
 */
package com.renvivex.activatelib.util;

import android.app.Application;
import android.content.Context;

public class AppContext {
    private AppContext() {
    }

    private static Context context;

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static void init(Application app) {
        setContext(app);
    }

    /**
     * Throws ClassCastException if setContext was given a context that isn't an Application.
     */
    public static Application getApplication() {
        return (Application) context;
    }
}
