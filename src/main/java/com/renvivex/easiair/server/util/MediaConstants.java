/*
 * Declares public static final constants in numbered groups, plus four action strings, with no
 * methods. Every field is a constant expression, so the Java compiler copies its value into each
 * caller, and a changed value only takes effect in callers that are recompiled. The same number
 * appears under names from different groups. A value alone therefore does not show which group it
 * came from, and a switch cannot use names from two groups that share a value, because duplicate
 * case labels do not compile.
 */
package com.renvivex.easiair.server.util;

/**
 * 通用常量
 */
public class MediaConstants {

    /**
     * Byte-typed groups must stay within -128 to 127; a larger literal needs an explicit cast and
     * then wraps, while comparison with an int widens the byte without changing its value.
     */
    public static final byte GROUP_1_10 = 10;
    public static final byte GROUP_1_2 = 2;
    public static final byte GROUP_1_5 = 5;

    /**
     * Groups 2, 6, 12 and 18 each start at 0 and count up by one, with 3, 4, 3 and 4 members.
     */
    public static final int GROUP_2_0 = 0;
    public static final int GROUP_2_1 = 1;
    public static final int GROUP_2_2 = 2;

    /**
     * Groups 3 and 8 hold the same values 1 through 8 under different names.
     */
    public static final int GROUP_3_1 = 1;
    public static final int GROUP_3_2 = 2;
    public static final int GROUP_3_3 = 3;
    public static final int GROUP_3_4 = 4;
    public static final int GROUP_3_5 = 5;
    public static final int GROUP_3_6 = 6;
    public static final int GROUP_3_7 = 7;
    public static final int GROUP_3_8 = 8;

    public static final int GROUP_4_1 = 1;

    /**
     * Matches the action string the Android audio framework broadcasts when a stream volume
     * changes.
     */
    public static final String MEDIA_VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * The three action strings share one prefix and differ only in their last segment, so a
     * receiver must list each one it wants to match.
     */
    public static final String ACTION_SERVICE_STARTED = "com.renvivex.ap.STARTED";
    public static final String ACTION_SERVICE_STOPPED = "com.renvivex.ap.STOPPED";
    public static final String ACTION_SERVICE_FAILED = "com.renvivex.ap.FAILED";

    public static final int GROUP_5_100 = 100;
    public static final int GROUP_5_101 = 101;

    public static final int GROUP_6_0 = 0;
    public static final int GROUP_6_1 = 1;
    public static final int GROUP_6_2 = 2;
    public static final int GROUP_6_3 = 3;

    public static final int GROUP_7_0 = 0;

    public static final int GROUP_8_1 = 1;
    public static final int GROUP_8_2 = 2;
    public static final int GROUP_8_3 = 3;
    public static final int GROUP_8_4 = 4;
    public static final int GROUP_8_5 = 5;
    public static final int GROUP_8_6 = 6;
    public static final int GROUP_8_7 = 7;
    public static final int GROUP_8_8 = 8;

    public static final int GROUP_9_16 = 16;
    public static final int GROUP_9_17 = 17;
    public static final int GROUP_9_18 = 18;
    public static final int GROUP_9_19 = 19;

    /**
     * Group 10 spans -1 to 2; it and group 17 are the two groups that hold -1.
     */
    public static final int GROUP_10_MINUS_1 = -1;
    public static final int GROUP_10_0 = 0;
    public static final int GROUP_10_1 = 1;
    public static final int GROUP_10_2 = 2;

    public static final int GROUP_11_MINUS_200 = -200;

    public static final int GROUP_12_0 = 0;
    public static final int GROUP_12_1 = 1;
    public static final int GROUP_12_2 = 2;

    /**
     * Group 13 skips 2, running 0, 1 and then 3 through 11.
     */
    public static final byte GROUP_13_0 = 0;
    public static final byte GROUP_13_1 = 1;
    public static final byte GROUP_13_3 = 3;
    public static final byte GROUP_13_4 = 4;
    public static final byte GROUP_13_5 = 5;
    public static final byte GROUP_13_6 = 6;
    public static final byte GROUP_13_7 = 7;
    public static final byte GROUP_13_8 = 8;
    public static final byte GROUP_13_9 = 9;
    public static final byte GROUP_13_10 = 10;
    public static final byte GROUP_13_11 = 11;

    /**
     * Needs int: the value does not fit in a byte or a short.
     */
    public static final int GROUP_14_1024000 = 1024000;

    /**
     * Group 15 is declared out of numeric order; declaration order has no effect on the values.
     */
    public static final int GROUP_15_4 = 4;
    public static final int GROUP_15_0 = 0;
    public static final int GROUP_15_7 = 7;
    public static final int GROUP_15_1 = 1;

    /**
     * Group 16 runs contiguously from -100 down to -107, one step per name.
     */
    public static final int GROUP_16_MINUS_100 = -100;
    public static final int GROUP_16_MINUS_101 = -101;
    public static final int GROUP_16_MINUS_102 = -102;
    public static final int GROUP_16_MINUS_103 = -103;
    public static final int GROUP_16_MINUS_104 = -104;
    public static final int GROUP_16_MINUS_105 = -105;
    public static final int GROUP_16_MINUS_106 = -106;
    public static final int GROUP_16_MINUS_107 = -107;

    public static final int GROUP_17_MINUS_1 = -1;
    public static final int GROUP_17_1 = 1;
    public static final int GROUP_17_2 = 2;

    public static final int GROUP_18_0 = 0;
    public static final int GROUP_18_1 = 1;
    public static final int GROUP_18_2 = 2;
    public static final int GROUP_18_3 = 3;

    /**
     * Groups 19 to 24 and 27 to 29 are byte groups that mix values below 16 with values from 101
     * to 114. Several values occur both as n and as n plus 100, and 1 and 101 appear in every one
     * of these groups.
     */
    public static final byte GROUP_19_1 = 1;
    public static final byte GROUP_19_101 = 101;
    public static final byte GROUP_19_5 = 5;
    public static final byte GROUP_19_105 = 105;
    public static final byte GROUP_19_106 = 106;
    public static final byte GROUP_19_7 = 7;
    public static final byte GROUP_19_8 = 8;
    public static final byte GROUP_19_109 = 109;
    public static final byte GROUP_19_110 = 110;
    public static final byte GROUP_19_112 = 112;
    public static final byte GROUP_19_13 = 13;
    public static final byte GROUP_19_114 = 114;
    public static final byte GROUP_19_15 = 15;

    public static final byte GROUP_20_1 = 1;
    public static final byte GROUP_20_101 = 101;
    public static final byte GROUP_20_2 = 2;
    public static final byte GROUP_20_102 = 102;
    public static final byte GROUP_20_3 = 3;
    public static final byte GROUP_20_103 = 103;
    public static final byte GROUP_20_4 = 4;
    public static final byte GROUP_20_105 = 105;
    public static final byte GROUP_20_6 = 6;
    public static final byte GROUP_20_106 = 106;
    public static final byte GROUP_20_7 = 7;
    public static final byte GROUP_20_108 = 108;
    public static final byte GROUP_20_9 = 9;
    public static final byte GROUP_20_110 = 110;

    public static final byte GROUP_21_1 = 1;
    public static final byte GROUP_21_101 = 101;
    public static final byte GROUP_21_102 = 102;
    public static final byte GROUP_21_3 = 3;
    public static final byte GROUP_21_103 = 103;
    public static final byte GROUP_21_4 = 4;
    public static final byte GROUP_21_104 = 104;
    public static final byte GROUP_21_6 = 6;
    public static final byte GROUP_21_106 = 106;
    public static final byte GROUP_21_7 = 7;
    public static final byte GROUP_21_107 = 107;
    public static final byte GROUP_21_8 = 8;
    public static final byte GROUP_21_109 = 109;
    public static final byte GROUP_21_110 = 110;
    public static final byte GROUP_21_111 = 111;
    public static final byte GROUP_21_112 = 112;
    public static final byte GROUP_21_113 = 113;
    public static final byte GROUP_21_14 = 14;

    public static final byte GROUP_22_1 = 1;
    public static final byte GROUP_22_101 = 101;
    public static final byte GROUP_22_2 = 2;
    public static final byte GROUP_22_104 = 104;
    public static final byte GROUP_22_105 = 105;
    public static final byte GROUP_22_5 = 5;

    public static final byte GROUP_23_1 = 1;
    public static final byte GROUP_23_101 = 101;
    public static final byte GROUP_23_2 = 2;
    public static final byte GROUP_23_102 = 102;
    public static final byte GROUP_23_103 = 103;
    public static final byte GROUP_23_4 = 4;
    public static final byte GROUP_23_104 = 104;
    public static final byte GROUP_23_5 = 5;
    public static final byte GROUP_23_105 = 105;

    public static final byte GROUP_24_1 = 1;
    public static final byte GROUP_24_101 = 101;
    public static final byte GROUP_24_2 = 2;
    public static final byte GROUP_24_102 = 102;

    /**
     * Groups 25 and 26 are contiguous runs, 21 to 29 and 61 to 63.
     */
    public static final byte GROUP_25_21 = 21;
    public static final byte GROUP_25_22 = 22;
    public static final byte GROUP_25_23 = 23;
    public static final byte GROUP_25_24 = 24;
    public static final byte GROUP_25_25 = 25;
    public static final byte GROUP_25_26 = 26;
    public static final byte GROUP_25_27 = 27;
    public static final byte GROUP_25_28 = 28;
    public static final byte GROUP_25_29 = 29;

    public static final byte GROUP_26_61 = 61;
    public static final byte GROUP_26_62 = 62;
    public static final byte GROUP_26_63 = 63;

    public static final byte GROUP_27_1 = 1;
    public static final byte GROUP_27_101 = 101;
    public static final byte GROUP_27_2 = 2;
    public static final byte GROUP_27_3 = 3;
    public static final byte GROUP_27_103 = 103;
    public static final byte GROUP_27_4 = 4;

    public static final byte GROUP_28_1 = 1;
    public static final byte GROUP_28_101 = 101;
    public static final byte GROUP_28_2 = 2;
    public static final byte GROUP_28_103 = 103;

    public static final byte GROUP_29_1 = 1;
    public static final byte GROUP_29_101 = 101;
    public static final byte GROUP_29_2 = 2;
    public static final byte GROUP_29_102 = 102;
    public static final byte GROUP_29_3 = 3;
    public static final byte GROUP_29_103 = 103;
    public static final byte GROUP_29_4 = 4;
    public static final byte GROUP_29_104 = 104;
    public static final byte GROUP_29_105 = 105;
    public static final byte GROUP_29_106 = 106;
}
