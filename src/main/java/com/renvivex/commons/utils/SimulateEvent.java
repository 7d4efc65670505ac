/*
 * Injects a key press and release for a given key code on a background thread and returns before
 * the event is delivered; any exception from the injection is only logged.
 */
package com.renvivex.commons.utils;

import android.app.Instrumentation;

public class SimulateEvent {

    private static final String TAG = "SimulateEvent";
    
    private SimulateEvent() {
    }

    /**
     * simulate keyevent (keycode)
     * @param keyCode
     */
    public static void simulateKeystroke(final int keyCode) {

        // Instrumentation's synchronous key sending cannot run on the main thread, hence a fresh
        // thread for each call.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    new Instrumentation().sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    RLog.e(TAG, e);
                }
            }

        }).start();
        
    }
}
