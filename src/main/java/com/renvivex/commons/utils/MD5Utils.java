/*
 * Computes MD5 digests and renders them as hexadecimal text in two ways: toMd5 hashes a string's
 * UTF-8 bytes and returns uppercase hex, and calcMD5 hashes raw bytes and returns lowercase hex.
 * Each call gets a fresh MessageDigest, and both return "" when the digest cannot be computed.
 */
package com.renvivex.commons.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 计算工具
 */
public class MD5Utils {
    private static final String TAG = "MD5Utils";

    private MD5Utils() {
    }

    public static String toMd5(String string) {
        String digest = "";
        try {
            byte[] buffer = string.getBytes("UTF-8");
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(buffer);
            byte[] res = messageDigest.digest();
            // The 16-byte digest becomes 32 hex characters.
            digest = toHexString(res);
        } catch (NoSuchAlgorithmException e) {
            RLog.e(TAG, e);
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, e);
        }
        return digest;
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte byteInstance : bytes) {
            // Masking undoes sign extension: byte -1 becomes 255, giving "FF" rather than
            // "FFFFFFFF".
            int value = byteInstance & 0xff;
            // Pads single-digit values so each byte takes two characters, e.g. 10 becomes "0A".
            if (value < 0x10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(Integer.toHexString(value).toUpperCase());
        }
        return stringBuilder.toString();
    }


    public static String calcMD5(byte[] data) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            RLog.e(TAG, e);
            return "";
        }
        digest.update(data);
        byte messageDigest[] = digest.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            int b = 0xFF & aMessageDigest;
            if (b < 0x10) {
                hexString.append("0");
            }
            // Radix-16 conversion gives lowercase digits, so the same bytes produce different
            // letter case than toMd5.
            hexString.append(Integer.toString(b, 16));
        }
        return hexString.toString();
    }
}
