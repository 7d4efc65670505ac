/*
 * Exposes encrypt and decrypt implemented in the native library des, loaded when the class
 * initializes.
 */
package com.renvivex.activatelib.util;

public class RegisterUtil {
    private RegisterUtil() {
    }

    static {
        System.loadLibrary("des");
    }

    public static native byte[] encrypt(String password, byte[] msg, int length);

    public static native byte[] decrypt(String password, String content);
}
