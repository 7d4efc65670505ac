/*
 * Converts between bytes, ints and hex text for byte-level data handling. It renders bytes as
 * spaced "0X.." tokens or two-digit hex, joins and splits 16-bit values, parses hex strings, and
 * left-pads arrays with zeros.
 */
package com.renvivex.commons.utils;

import android.text.TextUtils;

/**
 * 字节工具类.
 *
 */
public class DataUtils {

  private DataUtils() {
  }

  public static String changeByteArrayToString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte oneByte : bytes) {
      // Masking with 255 drops the sign: byte -1 gives "ff".
      String temp = Integer.toHexString(255 & oneByte);
      sb.append("0x");
      if (temp.length() == 1) {
        sb.append("0");
      }
      sb.append(temp).append(" ");
    }
    // Uppercasing also turns the prefix into "0X": {0x0A, -1} gives "0X0A 0XFF ".
    return sb.toString().toUpperCase();
  }

  public static int changeHighLowBitToInt(byte high, byte low) {
    // high is not masked, so it sign-extends: high 0x80 and low 0x01 give -32768 + 1 = -32767.
    return (high << 8) + (low & 255);
  }

  public static int changeByteToInt(byte temp) {
    return 255 & temp;
  }

  public static String changeByteToString(byte temp) {
    StringBuilder sb = new StringBuilder();
    String resultStr = Integer.toHexString(255 & temp).toUpperCase();
    if (resultStr.length() == 1) {
      sb.append("0");
    }
    sb.append(resultStr);
    return sb.toString();
  }

  public static byte[] changeIntToByteArrays(int length, int target) {
    byte[] result;
    if (length <= 0) {
      result = new byte[0];
    } else {
      result = new byte[length];
      // Only length 2 writes both bytes, big-endian: (2, 0x1234) gives {0x12, 0x34}; any other
      // positive length fills index 0 with the low byte, so (4, 0x1234) gives {0x34, 0, 0, 0}.
      if (length == 2) {
        result[0] = (byte) (target >>> 8 & 255);
        result[1] = (byte) (target & 255);
      } else {
        result[0] = (byte) (target & 255);
      }
    }
    return result;
  }

  public static byte[] hexStringToByteArray(String hexString) {
    if (hexString == null || TextUtils.isEmpty(hexString)) {
      return new byte[0];
    }
    hexString = hexString.toUpperCase();
    if (hexString.length() % 2 == 1) {
      // An odd-length string gets a leading zero: "ABC" becomes "0ABC", giving {0x0A, 0xBC}.
      hexString = "0" + hexString;
    }
    int len = hexString.length() / 2;
    char[] hexChars = hexString.toCharArray();
    byte[] d = new byte[len];
    for (int i = 0; i < len; ++i) {
      int pos = i * 2;
      d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
    }

    return d;
  }

  private static byte charToByte(char c) {
    return (byte) "0123456789ABCDEF".indexOf(c);
  }

  public static byte[] autoCompleTheByteArray(byte[] src, int dstLength) {
    int srcLength = src.length;
    byte[] result = new byte[dstLength];
    // Zeros are padded on the left: {1, 2} to length 4 gives {0, 0, 1, 2}; a source at least
    // dstLength long is returned as the same array, untrimmed.
    if (srcLength < dstLength) {
      int offset = dstLength - srcLength;

      for (int i = 0; i < offset; ++i) {
        result[i] = 0;
      }

      for (int i = offset; i < dstLength; ++i) {
        result[i] = src[i - offset];
      }
      return result;
    } else {
      return src;
    }
  }
}
