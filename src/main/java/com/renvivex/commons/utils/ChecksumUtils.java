package com.renvivex.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ChecksumUtils {

  private static final String TAG = ChecksumUtils.class.getSimpleName();
  private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
  private static final int BUFFER_SIZE = 1024;
  private static final int FLAG_END_OF_FILE = -1;

  private ChecksumUtils(){
  }

  /**
   * type MD5.
   */
  public static final String TYPE_MD5 = "MD5";

  /**
   * type SHA-256.
   */
  public static final String TYPE_SHA256 = "SHA-256";

  /**
   * get md5 checksum of file
   *
   * @param file the file to compute
   * @return md5 checksum of given file
   */
  public static String getFileMD5(File file) {
    // Stays null when the path is not a regular file or when reading fails, so callers must handle
    // null.
    String checksum = null;
    if (file.isFile()) {
      // 拿到一个MD5转换器
      byte[] buffer = new byte[BUFFER_SIZE];
      FileInputStream inStream = null;
      try {
        MessageDigest digester = MessageDigest.getInstance(TYPE_MD5);
        inStream = new FileInputStream(file);
        int len;
        // 开始生成32位数字
        while ((len = inStream.read(buffer, 0, BUFFER_SIZE)) != FLAG_END_OF_FILE) {
          digester.update(buffer, 0, len);
        }
        checksum = getChecksum(digester);
      } catch (NoSuchAlgorithmException e) {
        RLog.e(TAG, e);
      } catch (FileNotFoundException e) {
        RLog.e(TAG, e);
      } catch (IOException e) {
        RLog.e(TAG, e);
      } finally {
        if (inStream != null) {
          try {
            inStream.close();
          } catch (IOException e) {
            RLog.e(TAG, e);
          }
        }
      }
    }
    return checksum;
  }

  public static String getMD5(String source) {
    return getChecksum(source, TYPE_MD5);
  }

  public static String getMD5(byte[] source) {
    return getChecksum(source, TYPE_MD5);
  }

  public static String getSha256(String source) {
    return getChecksum(source, TYPE_SHA256);
  }

  public static String getSha256(byte[] source) {
    return getChecksum(source, TYPE_SHA256);
  }

  /**
   * get checksum value of source with given type
   *
   * @param source source for checksum
   * @param type checksum type, MD5, SHA-1 etc
   * @return checksum value of given source with type
   */
  public static String getChecksum(String source, String type) {
    // getBytes() uses the platform default charset, so non-ASCII text can hash differently on
    // different devices.
    return getChecksum(source.getBytes(), type);
  }

  /**
   * get checksum value of source with given type
   *
   * @param source source for checksum
   * @param type checksum type, MD5, SHA-1 etc
   * @return checksum value of given source with type
   */
  public static String getChecksum(byte[] source, String type) {
    String checksum = null;
    try {
      // An unknown algorithm name is logged and yields null.
      MessageDigest mDigest = MessageDigest.getInstance(type);
      mDigest.update(source);
      checksum = getChecksum(mDigest);
    } catch (NoSuchAlgorithmException e) {
      RLog.e(TAG, e);
    }
    return checksum;
  }

  private static String getChecksum(MessageDigest mDigest) {
    byte[] result = mDigest.digest();
    // Output is uppercase hex with two chars per digest byte: 32 chars for MD5, 64 for SHA-256.
    char[] hexChars = new char[result.length * 2];
    for (int i = 0; i < result.length; i++) {
      // Masking drops the sign extension, so byte -1 becomes 255 and maps to "FF". Without it,
      // value >>> 4 on a negative int would index far past the table.
      int value = result[i] & 0xFF;
      hexChars[i * 2] = HEX_ARRAY[value >>> 4];
      hexChars[i * 2 + 1] = HEX_ARRAY[value & 0x0F];
    }
    return new String(hexChars);
  }

}
