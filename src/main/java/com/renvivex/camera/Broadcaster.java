package com.renvivex.camera;

import com.renvivex.log.Logger;

/**
 * Status lines of the capture and encoder classes, written to the app log under the caller's tag.
 */
public class Broadcaster {

    public static void notifyListeners(String tag, String message) {
        Logger.d(tag, message);
    }
}
