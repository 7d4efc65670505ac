/*
 * Broadcast actions, extras keys and numeric action codes for power control between apps, the MCU
 * and the PC. Screen off, wakeup and backlight use string actions, while shutdown, PC sleep and
 * crash detection, remote power switching and sleep time use integer codes in and out. The same
 * number can mean different things in each direction, so direction must be known before decoding.
 */
package com.renvivex.libmcuservice.constant;

public interface IPowerConstants {

    /**
     * String broadcast actions for screen shutdown, wakeup and backlight control.
     */
    String ACTION_IN_SHUTDOWN_SCREEN = "com.evrebex.newmcuto901.ACTION_ACTION_SHUTDOWN_SCREEN";
    String ACTION_IN_WAKEUP_SCREEN = "com.evrebex.newmcuto901.ACTION_WAKEUP_SCREEN";
    String ACTION_OUT_BACKLIGHT_CONTROL = "com.evrebex.newmcuto901.ACTION_BROADCAST_BACKLIGHT_CONTROL";
    String KEY_BACKLIGHT_CONTROL = "KEY_BACKLIGHT_CONTROL"; // 熄灭背光
    /**
     * Its value starts with a lowercase k, so it must be used through this constant and not
     * retyped.
     */
    String KEY_INTERCEPT_SHUTDOWN = "kEY_INTERCEPT_SHUTDOWN"; // 拦截关机广播

    String KEY_POWER_CONTROL = "KEY_POWER_CONTROL";  // 电源控制串口中的KEY
    String KEY_POWER_CONTROL_TIMEOUT = "KEY_POWER_CONTROL_TIMEOUT";  // 电源控制串口中的KEY: 超时关机时间
    String KEY_STARTUP_TIME_MILLES = "KEY_STARTUP_TIME_MILLES";  // 电源控制串口中的KEY: 获取开机时间
    String KEY_SHUTDOWN_TIMER_TIME = "KEY_SHUTDOWN_TIMER_TIME"; // 获取定时开关机时间
    String KEY_REMOTE_SWITCH_CHANGED = "KEY_REMOTE_SWITCH_CHANGED";     // 远程开关机状态变化
    String KEY_WAKEUP_ACTIVE_SOURCE_SWITCH = "KEY_WAKEUP_ACTIVE_SOURCE_SWITCH";     // 开关机源选择
    String KEY_REMOTE_DUMMY_SWITCH = "KEY_REMOTE_DUMMY_SWITCH";

    String KEY_POWEROFF_ORIGIN = "KEY_POWEROFF_ORIGIN";     // 获取关机前的控制源

    String KEY_SLEEPTIME = "sleeptime";

    /**
     * Sleep time get and set are outbound codes 10 and 11; inbound 15 carries the reply under
     * KEY_SLEEPTIME.
     */
    int ACTION_OUT_GET_SLEEPTIME = 10;
    int ACTION_OUT_SET_SLEEPTIME = 11;

    String VALUE_POWEROFF_CUSTOM = "power_off_from_custom"; // 自定义关机

    /**
     * Outbound codes are 1, 3, 4, 5, 7, 8 and 9; 2 and 6 are not used.
     */
    int ACTION_OUT_POWER_CONTROL = 1;           // 打开或关闭系统
    int ACTION_OUT_DETECT_PC_SLEEP = 3;         // 侦测PC是否休眠状态
    int ACTION_OUT_DETECT_PC_CRASH = 4;         // 侦测PC有崩溃风险
    int ACTION_OUT_RESET_ROUTER_START = 5;      // 重启广播前开放休眠互斥锁
    int ACTION_OUT_REMOTE_SWITCH_CHANGED_BACK = 7;
    int ACTION_OUT_DETECT_PC_OFF = 9;           // PC关机通知休眠模块
    int ACTION_OUT_REMOTE_SS_BACK = 8;          // 远程开关机选项返回
    /**
     * Inbound 1, 2 and 6 are shutdowns with more PC conditions: PC on, then PC on while on the PC
     * channel.
     */
    int ACTION_IN_CLOSE_SYSTEM = 1;             // 关闭系统
    int ACTION_IN_CLOSE_SYSTEM_WITH_PC_ON = 2;  // 关闭系统且PC处于开启状态
    int ACTION_IN_CLOSE_SYSTEM_WITH_PC_ON_AND_IN_PC_CHANNEL = 6;  // 关闭系统且PC处于开启状态且所在通道为PC
    int ACTION_IN_REMOTE_SWITCH_CHANGED = 12;
    int ACTION_IN_WAKEUP_ACTIVE_SOURCE_SWITCH = 16;
    /**
     * Inbound 10 has the same value as outbound ACTION_OUT_GET_SLEEPTIME.
     */
    int ACTION_IN_PRESS_POWER = 10;
    int ACTION_IN_REPLY_SLEEPTIME = 15;
    /**
     * Code 14 has no IN or OUT prefix and is read with KEY_ACTION_POWER_STATE.
     */
    int ACTION_POWER_STATE = 14;
    String KEY_ACTION_POWER_STATE = "KEY_ACTION_POWER_STATE";
    String KEY_MCU_TO_OUTSIDE_VALUE = "mcu_to_outside_value";
}
