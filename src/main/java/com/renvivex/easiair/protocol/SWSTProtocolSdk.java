/*
 * Thin static bridge to the native library "protocol", which is loaded once when the class
 * initializes: it converts between raw byte buffers and Message frames per session ID.
 */
package com.renvivex.easiair.protocol;

import android.util.Log;

import com.renvivex.log.Logger;

public class SWSTProtocolSdk {

    static {
        System.loadLibrary("protocol");
    }

    public static void printLog(int level, String msg) {
        // Levels below 3 go to Logger.debug and the rest to Log.d; the level is joined to the
        // message with no separator, so level 2 with "ok" logs "2ok".
        if(level < 3){
            Logger.debug("SWSTProtocolSdk",level + msg);
        }else {
            Log.d("SWSTProtocolSdk", level + msg);
        }

    }

    public static native Message[] bufferToFrame(String sessionId, byte[] buffer);

    public static native byte[] frameToBuffer(Message frame);

    public native static void release(String sessionId);
}
