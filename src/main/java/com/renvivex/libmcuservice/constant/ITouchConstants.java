/*
 * Holds touch-related opcodes between OPS and MCU for reset, enable, switching, remote, gesture,
 * light sensor and aging mode, together with their keys and values. Most request and reply pairs
 * reuse one number, such as 8 for the light hello.
 */
package com.renvivex.libmcuservice.constant;

public interface ITouchConstants {
    /**
     * 硬件复位触摸板
     * OPS <-> MCU
     * **/
    int ACTION_IN_RESET_TOUCHPAD = 1;
    int ACTION_OUT_RESET_TOUCHPAD_OK = 1;

    /**
     * 开启/关闭触摸
     * **/
    int ACTION_IN_TOUCH_ENABLE = 2;
    /**
     * Enable and disable are separate opcodes, 2 and 3, rather than one opcode with a flag.
     */
    int ACTION_IN_TOUCH_DISABLE = 3;

	/**
	 * OPS 判断触摸按键挂在哪里？
	 * 有可能为PC ,有可能为 OPS
	 * **/
	int ACTION_IN_CHECK_TOUCH_IN_PC = 6;
	String KEY_CHEK_TOUCH_STATUS_BACK = "checktouch_status_back";
	int ACTION_OUT_CHECK_TOUCH_IN_PC = 6;
	
	/**
	 * OPS <-> MCU
	 * OPS 判断触摸位置信息、功能是否有结果返回
	 * **/
   String KEY_TOUCH_STATUS_BACK = "touch_status_back";
    String KEY_TOUCH_SWITCH_INFO = "KEY_TOUCH_TO_WHERE";
    int ACTION_IN_SET_TOUCH_SWITCH = 5;
    /**
     * Status reply 3 equals ACTION_IN_TOUCH_DISABLE; only the direction keeps them apart.
     */
    int ACTION_OUT_TOUCH_STATUS = 3;

	/**
	 * 触摸遥控开关状态
	 * **/
    String KEY_REMOTE_STATUS = "remote_status";
   	String KEY_REMOTE_STATUS_BACK = "remote_status_back";
   	int ACTION_IN_TOUCH_REMOTE_SWITCH = 4;
   	int ACTION_OUT_TOUCH_REMOTE_SWITCH = 4;
   	
   	//===========================u-73============================
    int ACTION_IN_TOUCHPAD_AGC = 7;
    /**
     * Number 7 serves both the AGC request and the gesture reply.
     */
    int ACTION_OUT_U73_GESTURE = 7;
    //============================u-73===========================
   	

	/**
	 * 触摸芯片 hello 值
	 * OPS <--> MCU
	 * **/
    int ACTION_IN_TOUCHPAD_LIGHT_HELLO = 8;
    int ACTION_OUT_TOUCHPAD_LIGHT_HELLO = 8;
    int ACTION_IN_TOUCHPAD_LIGHT_RAW_DATA = 10;
    int ACTION_IN_TOUCHPAD_LIGHT_STATUS_DATA = 9;
    String KEY_TOUCHPAD_LIGHT_LT = "KEY_TOUCHPAD_LIGHT_LT";
    String KEY_TOUCHPAD_LIGHT_RT = "KEY_TOUCHPAD_LIGHT_RT";
    String KEY_TOUCHPAD_LIGHT_LB = "KEY_TOUCHPAD_LIGHT_LB";
    String KEY_TOUCHPAD_LIGHT_RB = "KEY_TOUCHPAD_LIGHT_RB";
    String KEY_GESTURE = "gesture";
    int U73_GESTURE_OUTSIDE =	0;
    int U73_GESTURE_PULLUP =	1;
    int U73_GESTURE_TWOPOINT =	2;

    /**
     * 触摸光感器信息
     * OPS --> MCU
     * path         touch_light
     *                 Value1   	light_collectTime (0 -	200)
     *                 Value2       lightData_type (0	关闭模块、1	开启模块(原始100 个数据)、2开启模块(统计值 4个点的平均值))
     */
     String TOUCHPAD_LIGHT_COLLECT_TIME = "touch_light_collect_time";
     String TOUCHPAD_LIGHT_DATA_TYPE = "touch_light_data_type";

	/**
	 * 开关触摸芯片老化模式
	 *
	 */
	int ACTION_IN_SET_AGING_TOUCH_ON = 105;
	/**
	 * The aging opcodes 105 and 106 sit far above the 1 to 10 touch range, and AGING_TOUCH uses 1
	 * for on and 0 for off, the opposite of the 0-on settings in ITVStateConstants.
	 */
	int ACTION_IN_SET_AGING_TOUCH_OFF = 106;
	int AGING_TOUCH_ON = 1;
	int AGING_TOUCH_OFF = 0;
}
