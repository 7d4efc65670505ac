/*
 * Query codes and status strings for MCU device detection. Each inbound query code from 0 to 3 has
 * an outbound reply code of the same value, so a reply can be matched to its query by number. The
 * string constants are the status values reported for boot channel, touch channel, remote power,
 * PC boot choice and power-on option.
 */
package com.renvivex.libmcuservice.constant;

public interface IDeviceDetectConstants {
    // MCU状态查询入口
    int ACTION_IN_QUERY_MCU_DEVICE_STATUS   = 0;    // 广播点名MCU，查询存储器、开机通道、按键部分操作状态
    int ACTION_OUT_MCU_DEVICE_STATUS        = 0;    // 外部消息回复

    int ACTION_IN_QUERY_MCU_STATUS_ONE      = 1;    // 查询MCU状态1：开关机状态、远程开关状态
    int ACTION_OUT_MCU_STATUS_ONE           = 1;    // 外部消息回复

    String KEY_MCU_STATUS_TWO               = "KEY_MCU_STATUS_TWO";
    int ACTION_IN_QUERY_MCU_STATUS_TWO      = 2;    // 查询MCU状态2：开关机选项、开机通道、休眠墙式、上次关机通道、按键部分操作状态
    int ACTION_OUT_MCU_STATUS_TWO           = 2;    // 外部消息回复

    int ACTION_IN_QUERY_MCU_STATUS_THREE    = 3;    // 查询MCU状态3：触摸部分状态
    int ACTION_OUT_MCU_STATUS_THREE         = 3;    // 外部消息回复

    //-----------------开机通道--------------------
    String MCU_STATUS_DEFAULT_CHANNEL_IN_PC       = "default_in_any";
    String MCU_STATUS_DEFAULT_CHANNEL_IN_OUTSIDE  = "default_in_outside";
    String MCU_STATUS_DEFAULT_CHANNEL_IN_WHDI     = "default_in_whdi";
    String MCU_STATUS_DEFAULT_CHANNEL_IN_MEMORY   = "default_in_pc";

    //------------------面板触摸通道配置-------------------
    String MCU_STATUS_TOUCH_CHANNEL_IN_PC         = "touch_in_pc";
    String MCU_STATUS_TOUCH_CHANNEL_IN_OUTSIDE    = "touch_in_outside";
    String MCU_STATUS_TOUCH_CHANNEL_IN_WHDI       = "touch_in_whdi";
    String MCU_STATUS_TOUCH_CHANNEL_IN_ANDROID    = "touch_in_android";

    //--------------远程开关机--------------------
    String MCU_STATUS_REMOTE_OFF      = "remote_off";
    String MCU_STATUS_REMOTE_INSIDE   = "remote_inside";
    String MCU_STATUS_REMOTE_OUTSIDE  = "remote_outside";

    //----------------上次关机通道-----------
    String VALUE_CHANNEL_NAME_ANDROID = "ANDROID";

    //----------------pc模式开机选择--------------
    String MCU_STATUS_PC_BOOT_IN_ANY_CHANNEL   = "boot_in_any";
    String MCU_STATUS_PC_BOOT_IN_PC       = "boot_in_pc";

    //-----------------开关机部分状态-------------------
    String MCU_STATUS_POWER_ON_IN_ON      = "power_on_on";
    String MCU_STATUS_POWER_ON_IN_STANDBY = "power_on_standby";
    String MCU_STATUS_POWER_ON_IN_MEMORY  = "power_on_memory";

    /**
     * Its value KEY_SWITCH_CHANNEL_NAME differs from IChannelConstants.KEY_SWITCH_CHANNEL_NAME,
     * whose value is SWITCH_CHANNEL_NAME, so the two keys are not interchangeable.
     */
    String KEY_SWITH_CHANNEL_NAME = "KEY_SWITCH_CHANNEL_NAME";
}
