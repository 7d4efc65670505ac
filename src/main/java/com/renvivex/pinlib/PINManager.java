/*
 * Exposes a native library, loaded under the name "pin" when the class initializes, for generating
 * and parsing codes. generateCode and parseCode send each call to the decimal or the hex native
 * variant according to a process-wide flag set through setHexMode.
 */
package com.renvivex.pinlib;

import java.util.Map;

public class PINManager {
    static {
        System.loadLibrary("pin");
    }

    public static native String generatePIN(int type, int mode);

    public static native String generateHexPIN(int type, int mode);

    public static native Map<String, Integer> parsePIN(String pin, int mode);

    public static native Map<String, Integer> parseHexPIN(String pin, int mode);


    /**
     * Static and shared by all callers; false by default, so the decimal variants are used until
     * setHexMode(true).
     */
    private static boolean hexMode;

    public static void setHexMode(boolean hexMode) {
        PINManager.hexMode = hexMode;
    }

    private PINManager() {
    }

    public static String generateCode(int type, int mode) {
        return hexMode ? generateHexPIN(type, mode)
                : generatePIN(type, mode);
    }

    public static Map<String, Integer> parseCode(String pin, int mode) {
        return hexMode ? parseHexPIN(pin, mode)
                : parsePIN(pin, mode);
    }

}
