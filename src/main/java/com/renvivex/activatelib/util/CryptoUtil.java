/*
 * Exposes one static sign method; the private constructor keeps the class from being instantiated.
 */
package com.renvivex.activatelib.util;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed signature of the licence requests and replies: HMAC-SHA256 of the data, as lower-case hex.
 */
public class CryptoUtil {

    private static final String ALGORITHM = "HmacSHA256";

    private CryptoUtil() {
    }

    public static String sign(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key, ALGORITHM));
            byte[] digest = mac.doFinal(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints a negative byte as its unsigned value, so every byte of the 32-byte
                // digest becomes exactly two digits, 64 characters in all; for example, byte -1
                // gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Checked errors such as an unknown algorithm or a rejected key become an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
