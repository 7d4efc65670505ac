package com.renvivex.activatelib.util;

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
}
