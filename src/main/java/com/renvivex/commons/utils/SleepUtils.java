/*
 * Sleeps the current thread and returns true when the sleep ended with an exception, such as an
 * interrupt or a negative duration, or false after a full sleep.
 */
package com.renvivex.commons.utils;

public class SleepUtils {
    private static final String TAG = "SleepUtils";
    
    private SleepUtils(){}
    
    public static boolean sleep(long millis) {
        boolean interrupted = false;
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            RLog.e(TAG, e);
            interrupted = true;
        }
        return interrupted;
    }
}
