/*
 * Connects the shared McuMailboxes instance to the MCU when the application starts and disconnects
 * it on terminate; subclasses reach it through getMcuMailboxes.
 */
package com.renvivex.libmcuservice;

import android.app.Application;

public abstract class LibMcuApplication extends Application {
    private McuMailboxes mMcuMailboxes;

    @Override
    public void onCreate() {
        super.onCreate();
        this.mMcuMailboxes = McuMailboxes.getInstance();
        mMcuMailboxes.setContext(this);
        mMcuMailboxes.connectMCU();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mMcuMailboxes.disconnectMCU();
    }

    public McuMailboxes getMcuMailboxes() {
        return mMcuMailboxes;
    }
}
