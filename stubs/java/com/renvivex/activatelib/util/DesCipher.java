// Stand-in part of the native "des" library (RegisterUtil): DES through javax.crypto, called from stubs/native/des.c.
package com.renvivex.activatelib.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES/ECB/PKCS5Padding keyed by the first 8 bytes of the password. The cipher text travels as
 * Base64 text: encrypt returns its ASCII bytes, decrypt takes it as a String.
 */
final class DesCipher {

    private DesCipher() {
    }

    static byte[] encrypt(String password, byte[] msg, int length) throws GeneralSecurityException {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, password).doFinal(msg, 0, length);
        return Base64.getEncoder().encode(out);
    }

    static byte[] decrypt(String password, String content) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, password).doFinal(Base64.getDecoder().decode(content.trim()));
    }

    private static Cipher cipher(int mode, String password) throws GeneralSecurityException {
        DESKeySpec keySpec = new DESKeySpec(password.getBytes(StandardCharsets.US_ASCII));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
        return cipher;
    }
}
