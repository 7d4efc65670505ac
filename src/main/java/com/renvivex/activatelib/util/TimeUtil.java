/*
 * Tells whether a millisecond timestamp falls on today's date or in the current month, by
 * formatting it and the current time with the same pattern in the default time zone and comparing
 * the strings.
 */
package com.renvivex.activatelib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    private TimeUtil() {
    }

    /**
     * The year is part of both patterns, so the same month in another year doesn't match.
     */
    private static boolean isSameFormattedDate(long time, String format) {
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        String str1 = simpleDateFormat.format(date);
        String str2 = simpleDateFormat.format(new Date());
        return str1.equals(str2);
    }

    public static boolean isSameDay(long time) {
        return isSameFormattedDate(time, "yyyy-MM-dd");
    }

    public static boolean isSameMonth(long time) {
        return isSameFormattedDate(time, "yyyy-MM");
    }

}
