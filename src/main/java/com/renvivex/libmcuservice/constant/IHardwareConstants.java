/*
 * Inbound codes 0 to 7 for backlight, RS232, LED, mic, person detection, distance checking and
 * boot picture, plus their extras keys. Only codes 0 and 4 have outbound replies.
 */
package com.renvivex.libmcuservice.constant;

public interface IHardwareConstants {
    //入栈
    /**0-关闭背光，1-设置RS232, 2-led灯开启和关闭, 3-返回识别坐标雷达开启和关闭,
     *4-返回人体活动状态, 5-开始检测与操作间距, 6-停止检测与操作间距， 7-关机图设置 **/
    int ACTION_IN_SET_BLN_SWITCH = 0;
    int ACTION_IN_SET_RS232 = 1;
    int ACTION_IN_SET_LED_LOGE = 2;
    int ACTION_IN_GET_MIC_STATUS = 3;
    int ACTION_IN_GET_IDENTIFICATION = 4;
    int ACTION_IN_START_CHECK_DISTANCE = 5;
    int ACTION_IN_STOP_CHECK_DISTANCE = 6;
    int ACTION_IN_SET_SLIDE_BOOT = 7;

    // 出栈
    int ACTION_OUT_SET_BLN_SWITCH = 0;
    int ACTION_OUT_GET_IDENTIFICATION = 4;

    // key
    String KEY_BLN_SWITCH = "KEY_BLN_SWITCH";
    String KEY_BLN_SWITCH_BACK  = "KEY_BLN_SWITCH_BACK";
    String KEY_LED_SWITCH = "KEY_LED_SWITCH";
    /**
     * Its value is KEY_RS232_SWITCH, which differs from the constant name.
     */
    String KEY_RE232_SWITCH = "KEY_RS232_SWITCH";
    String KEY_SLIDE_BOOT_SWITCH = "KEY_SLIDE_BOOT";
    String KEY_IDENTIFICATION = "KEY_PERSON_IC";

    /**
     * Numerically, ALL_FIELD (3) equals FAR_FIELD | NEAR_FIELD (1 | 2), and NO_FIELD is 0.
     */
    int IDENTIFICATION_NO_FIELD = 0;
    int IDENTIFICATION_FAR_FIELD = 1;
    int IDENTIFICATION_NEAR_FIELD = 2;
    int IDENTIFICATION_ALL_FIELD = 3;
}
