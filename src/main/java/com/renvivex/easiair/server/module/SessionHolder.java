package com.renvivex.easiair.server.module;

import com.renvivex.easiair.server.device.Frame;

/**
 * One static pool is shared by all callers. getSession takes a Frame from it, and setSession hands
 * one back for reuse instead of storing it.
 */
public class SessionHolder {

    private static PayloadDataPool sessionCache = new PayloadDataPool(20);

    public static Frame getSession() {
        return sessionCache.obtain();
    }

    public static void setSession(Frame session) {
        sessionCache.recycle(session);
    }

    public static void clearSession(){
        sessionCache.clear();
    }

}
