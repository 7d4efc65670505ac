/*
 * Computes the MD5 of a string through ChecksumUtils. hash is just another name for md5, and null
 * input returns null without calling the checksum.
 */
package com.renvivex.util;

import com.renvivex.commons.utils.ChecksumUtils;

public class HashUtil {
    private HashUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static String hash(String source) {
        return md5(source);
    }

    public static String md5(String source) {
        return source == null ? null : ChecksumUtils.getMD5(source);
    }
}
