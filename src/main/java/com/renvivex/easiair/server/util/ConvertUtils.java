/*
 * Converts byte arrays to and from uppercase hexadecimal text, two characters per byte, and
 * converts dp values to whole pixels.
 */
package com.renvivex.easiair.server.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class ConvertUtils {
    private ConvertUtils() {
    }

    public static String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer(bytes.length);

        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 255 stops sign extension, so byte -1 gives "ff" rather than "ffffffff".
            String hex = Integer.toHexString(255 & bytes[i]);
            // Single digits are padded, so 10 gives "a" and "0A" is appended.
            if (hex.length() < 2) {
                buffer.append(0);
            }

            buffer.append(hex.toUpperCase());
        }

        return buffer.toString();
    }

    public static byte[] fromHex(String hex) {
        // An odd-length string drops its last character, so "ABC" yields one byte, 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        char[] chars = hex.toCharArray();

        for (int i = 0; i < bytes.length; ++i) {
            int pos = i * 2;
            bytes[i] = (byte) (hexCharToValue(chars[pos]) << 4 | hexCharToValue(chars[pos + 1]));
        }

        return bytes;
    }

    private static int hexCharToValue(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
