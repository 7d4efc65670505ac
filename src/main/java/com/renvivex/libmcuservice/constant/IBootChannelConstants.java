/*
 * Byte values for the boot channel and for the PC boot choice, with the inbound action codes and
 * extras keys that carry them to the MCU.
 */
package com.renvivex.libmcuservice.constant;

public interface IBootChannelConstants {
    /** 内部广播action **/
    int ACTION_IN_BOOT_CHANNEL_CHOICE = 1; // 开机通道
    int ACTION_IN_BOOT_PC_CHOICE = 2;      // PCON作为开机通道的配置

    /** 广播中key值 **/
    String KEY_FORCE_CHANNEL = "KEY_FORCE_CHANNEL";
    String KEY_PC_BOOT_CHOICE = "KEY_PC_BOOT_CHOICE";  // PCON模式只有关机时按关机按钮才切换到OPS

    /** 开机通道取值 **/
    byte VALUE_BOOT_CHANNEL_IN_PC = 1;
    byte VALUE_BOOT_CHANNEL_IN_OUTSIDE = 3;
    byte VALUE_BOOT_CHANNEL_IN_ANDROID = 5;
    byte VALUE_BOOT_CHANNEL_IN_ANDROID_SLOT = 13;
    byte VALUE_BOOT_CHANNEL_IN_WHDI = 7;
    byte VALUE_BOOT_CHANNEL_IN_LAST_SHUTDOWN = 9;
    byte VALUE_BOOT_CHANNEL_IN_TV = 11;

    /** PCON通道取值 **/
    byte VALUE_BOOT_PC_IN_ANY_CHANNEL = 1;
    byte VALUE_BOOT_PC_IN_PC_CHANNEL =  3;
}
