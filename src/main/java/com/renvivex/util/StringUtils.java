/*
 * Small string helpers: a blank check that treats null and whitespace-only text as blank, and
 * Base64 conversion between text and bytes.
 */
package com.renvivex.util;

import android.util.Base64;

public class StringUtils {


    private StringUtils() {
    }

    public static boolean isBlank(String str) {
            return str == null || str.trim().length() == 0;
    }
    public static byte[] encodeBase64(String input) {
        // Uses the platform default charset and Base64.DEFAULT, which wraps lines; decodeBase64
        // reverses both.
        return Base64.encode(input.getBytes(), Base64.DEFAULT);
    }

    public static String decodeBase64(byte[] input){
        byte[] decoded = Base64.decode(input,Base64.DEFAULT);
        return new String(decoded);
    }
}
