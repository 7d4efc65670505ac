package com.renvivex.commons.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串类。
 */
public final class StringUtils {
    /**
     * Tag passed to RLog when a charset lookup fails in the conversion methods below.
     */
    private static final String TAG = "StringUtils";

    private StringUtils() {
    }

    /**
     * 判断字符串空白。
     *
     * @param str 字符串
     * @return 'true'表示空白；'false'表示非空白
     */
    public static boolean isBlank(String str) {
        // trim() drops every char at or below U+0020, so null, "" and whitespace-only strings all
        // count as blank.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 转换字符串为字节数组(以UTF-8格式)。
     *
     * @param str 字符串值。
     * @return 字节数组
     */
    public static byte[] stringToBytes(String str) {
        return stringToBytes(str, "UTF-8");
    }

    /**
     * 转换字符串为字节数组。
     *
     * @param str          字符串值。
     * @param charsetName  字符集合名称
     * @return 字节数组
     */
    public static byte[] stringToBytes(String str, String charsetName) {
        // Stays null both for null input and for a charset name the platform rejects; callers must
        // handle null either way.
        byte[] bytes = null;
        if (str != null) {
            try {
                bytes = str.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                RLog.e(TAG, e);
            }
        }
        return bytes;
    }

    /**
     * 转换字节数组到字符串(以UTF-8格式)。
     *
     * @param bytes 二进制字节数组。
     * @return 字符串值
     */
    public static String bytesToString(byte[] bytes) {
        return bytesToString(bytes, "UTF-8");
    }

    /**
     * 转换字节数组到字符串。
     *
     * @param bytes        二进制字节数组。
     * @param charsetName  字符集合名称
     * @return 字符串值
     */
    public static String bytesToString(byte[] bytes, String charsetName) {
        String str = null;
        if (bytes != null) {
            try {
                str = new String(bytes, charsetName);
            } catch (UnsupportedEncodingException e) {
                RLog.e(TAG, e);
            }
        }
        return str;
    }

    /**
     * 字符串拼接。
     *
     * @param list           字符串列表
     * @param spliteCharater 分隔字符串
     * @return 拼接后的字符串
     */
    public static String join(List<String> list, String spliteCharater) {
        String joinStr = "";
        // list must be non-null. An empty list gives "", and a null element is appended as "null".
        // The separator goes only between items: ["a","b","c"] with "," gives "a,b,c".
        for (int index = 0; index < list.size(); index++) {
            joinStr += list.get(index);
            if (index < list.size() - 1) {
                joinStr += spliteCharater;
            }
        }
        return joinStr;
    }

    /**
     * 将字符串列表以无分隔字符串拼接方式拼接。
     *
     * @param list 字符串列表
     * @return 拼接后的字符串
     * @see StringUtils#join(List, String)
     */
    public static String join(List<String> list) {
        return join(list, "");
    }

    /**
     * 字符串拼接。
     *
     * @param strings        待拼接字符串列表
     * @param spliteCharater 拼接号(分隔符)
     * @return 拼接后的字符串
     */
    public static String join(String[] strings, String spliteCharater) {
        String joinStr = "";
        // Same rules as the List overload: strings must be non-null, and an empty array gives "".
        for (int index = 0; index < strings.length; index++) {
            joinStr += strings[index];
            if (index < strings.length - 1) {
                joinStr += spliteCharater;
            }
        }
        return joinStr;
    }

    /**
     * 将字符串集合以无分隔字符串拼接方式拼接。
     *
     * @param strings 待拼接字符串列表
     * @return 拼接后的字符串
     * @see StringUtils#join(String[], String)
     */
    public static String join(String[] strings) {
        return join(strings, "");
    }

    /**
     * 获取字符串部分的连续整数子串。
     *
     * @param sourceString 源字符串
     * @return 连续整数字符串数组
     */
    public static String[] getIntegerSubString(String sourceString) {
        List<String> resultList = new ArrayList<>();
        // \d* also matches the empty string at every non-digit position, so empty matches are
        // dropped below. Only ASCII 0-9 count and signs are not kept: "ab12c-345" gives
        // ["12","345"]. sourceString must be non-null.
        Pattern pattern = Pattern.compile("\\d*");
        Matcher matcher = pattern.matcher(sourceString);
        while (matcher.find()) {
            String currentMatchResult = matcher.group();
            if (!currentMatchResult.isEmpty()) {
                resultList.add(currentMatchResult);
            }
        }
        return resultList.toArray(new String[resultList.size()]);
    }
}
