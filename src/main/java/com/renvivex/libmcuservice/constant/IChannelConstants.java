/*
 * Channel keys, byte values and action codes shared by senders and receivers of channel messages.
 * Inbound codes request a channel switch, a confirmation or the front USB channel, and outbound
 * codes report channel info back. Touch, pressure pen and array mic routing have set and get codes
 * paired with set and result keys. Both sides must use these same constants for a message to be
 * read correctly.
 */
package com.renvivex.libmcuservice.constant;

public interface IChannelConstants {
    /** JSONObject 中 key 值 **/
    String KEY_CHANNEL_INFO = "KEY_CHANNEL_INFO";
    String KEY_USB_CHANNEL_INFO = "KEY_USB_CHANNEL_INFO";
    String KEY_CURRENT_VGA_STATUS = "KEY_CURRENT_VGA_STATUS";
    String KEY_PRE_VGA_STATUS = "KEY_PRE_VGA_STATUS";
    String KEY_CURRENT_HDMI_STATUS = "KEY_CURRENT_HDMI_STATUS";
    String KEY_PRE_HDMI_STATUS = "KEY_PRE_HDMI_STATUS";
    String KEY_SWITCH_SOURCE_CHANNEL_LIST = "switch";
    String KEY_SWITCH_SOURCE_SWITCH = "source";
    String KEY_SWITCH_CHANNEL_NAME = "SWITCH_CHANNEL_NAME";


    /** 面板按钮类型 **/
    byte VALUE_IN_ANDROID_CHANNEL = 0;
    byte VALUE_IN_PC_CHANNEL = 1;
    byte VALUE_IN_OUTSIDE_CHANNEL = 2;
    byte VALUE_IN_ANDROIDSLOT = 3;
    byte VALUE_CHANGED_WITH_CHANNEL_SWITCH = 4;

    /** 内部广播 Action **/
    int ACTION_IN_CHANNEL_INFO = 1;
    int ACTION_IN_CHANNEL_CONFIRM = 2;
    int ACTION_IN_FRONT_USB_CHANNEL = 3;
    int ACTION_IN_GET_FRONT_USB_CHANNEL = 4;

    /** mcu广播给外设的 Action **/
    int ACTION_OUT_CHANNEL_INFO = 1;
    int ACTION_OUT_U73_CHANNEL_INFO = 2;
    int ACTION_OUT_FRONT_USB_CHANNEL = 3;
    int ACTION_OUT_GET_FRONT_USB_CHANNEL = 4;

    /** KEY for out **/
    String KEY_ACT_USB_CHANNEL = "KEY_ACT_USB_CHANNEL";

    /** 板前usb通道 **/
    byte VALUE_TOUCH_USB1_CHANNEL = 0;
    byte VALUE_TOUCH_USB2_CHANNEL = 1;

    /** 内部广播链接触控的action **/
    int ACTION_INT_SWITCH_TOUCH = 5;
    int ACTION_SET_TOUCH_OUT_CHANNEL = 6;
    int ACTION_GET_TOUCH_OUT_CHANNEL = 7;
    int ACTION_SET_PREESUREPEN_CHANNEL = 8;
    int ACTION_GET_PREESUREPEN_CHANNEL = 9;
    int ACTION_SET_ARRAYMIC_CHANNEL = 10;
    int ACTION_GET_ARRAYMIC_CHANNEL = 11;
    /** KEY for in **/
    String KEY_CHANNEL_OF_TOUCH_OUT_TO_SET = "KEY_CHANNEL_OF_TOUCH_OUT_TO_SET";
    String KEY_RESULT_SET_TOUCH_OUT_CHANNEL = "KEY_RESULT_SET_TOUCH_OUT_CHANNEL";
    String KEY_RESULT_GET_TOUCH_OUT_CHANNEL = "KEY_RESULT_GET_TOUCH_OUT_CHANNEL";
    String KEY_CHANNEL_OF_PRESSUREPEN_TO_SET = "KEY_CHANNEL_OF_PRESSUREPEN_TO_SET";
    String KEY_RESULT_SET_PRESSUREPEN_CHANNEL = "KEY_RESULT_SET_PRESSUREPEN_CHANNEL";
    String KEY_RESULT_GET_PRESSUREPEN_CHANNEL = "KEY_RESULT_SET_PRESSUREPEN_CHANNEL";
    String KEY_CHANNEL_OF_ARRAYMIC_TO_SET = "KEY_CHANNEL_OF_ARRAYMIC_TO_SET";
    String KEY_RESULT_SET_ARRAYMIC_CHANNEL = "KEY_RESULT_SET_ARRAYMIC_CHANNEL";
    String KEY_RESULT_GET_ARRAYMIC_CHANNEL = "KEU_RESULT_GET_ARRAYMIC_CHANNEL";
}
