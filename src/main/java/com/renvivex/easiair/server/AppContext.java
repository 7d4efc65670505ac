/*
 * A static holder for one application Context, written by setContext and read by getContext, which
 * returns null until it is set.
 */
package com.renvivex.easiair.server;

import android.content.Context;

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

}
