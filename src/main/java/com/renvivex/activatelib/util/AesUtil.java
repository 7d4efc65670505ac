/*
 * Encrypts a string into Base64 text and reverses it, using DES in CBC mode with PKCS5 padding,
 * the key's bytes as the DES key and one fixed IV shared by both methods. decrypt only recovers
 * text that encrypt produced with the same key, since both sides must agree on key, IV and mode.
 */
package com.renvivex.activatelib.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    /**
     * Both methods build their IV from this array, so changing it makes earlier ciphertext
     * undecryptable.
     */
    private static byte[] iv = {0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8};

    private AesUtil() {
    }

    public static String encrypt(String content, String key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec zeroIv = new IvParameterSpec(iv);
        // getBytes uses the platform default charset here and on the content, so key and text must
        // be encoded the same way when decrypting.
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "DES");

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, zeroIv);

        byte[] encryptedData = cipher.doFinal(content.getBytes());
        return Base64Codec.encode(encryptedData);
    }

    public static String decrypt(String content, String key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encryptedData = Base64Codec.decode(content);

        IvParameterSpec zeroIv = new IvParameterSpec(iv);
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "DES");

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, zeroIv);

        byte[] descryptedData = cipher.doFinal(encryptedData);
        return new String(descryptedData);
    }
}
