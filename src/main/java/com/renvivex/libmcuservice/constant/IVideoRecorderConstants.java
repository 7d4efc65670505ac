package com.renvivex.libmcuservice.constant;

/**
 * IN commands run from 1 to 8 and OUT codes from 0 to 11, so one number can mean different things
 * by direction. For example, 1 is wakeup going in and function control going out.
 */
public interface IVideoRecorderConstants {

    /**
     * OPS 向MCU请求VR状态
     ***************************************************************/

    /**
     * 1 VR投屏模式下的状态反馈，用于默认值的设置
     * （串口状态操作都是正常的）
     * (1) 开机标志	BOOT_BROADCAST
     * (2) 开机完毕	BOOT_BROADCAST_OK
     * (3) 关机命令	SHUT_BROADCAST
     * (4) 开机中		BOOTING
     * 串口状态操作不正常情况
     * (5) Lock操作		LOCK_BROADCAST
     * (6) UnLock操作	UNLOCK_BROADCAST
     */
    String VR_POWER_STATUS = "VR_POWER_STATUS";
    int ACTION_OUT_DEFAULT = 0;						//默认初始值


    int ACTION_OUT_POWER_OFF = 3;
    //02_录播投屏开机标志
    int POWER_STATE_BOOTING = 1;
    /**
     * COMPLETE and OFF are both 0, so a state of 0 alone cannot tell them apart.
     */
    int POWER_STATE_COMPLETE = 0;
    int POWER_STATE_OFF = 0;
    int POWER_STATE_ON = 2;
    //03_Middleware开机完毕
    int ACTION_OUT_BOOT_OK = 5;
    //BOOTING
    int ACTION_OUT_BOOTING = 4;
    //START
    int ACTION_OUT_START = 6;
    //07_FINISH --软件主动关机, 命令完毕后会发GET WIFI IP值 或者在按键时会发
    int ACTION_OUT_FINISH = 7;

    //（串口状态操作不正常情况）先默认都是不在操作状态
    //01_Lock命令完毕
    int ACTION_OUT_LOCK = 8;
    //02_UnLock命令完毕
    int ACTION_OUT_UNLOCK = 9;

    /**
     * 2 MCU返回ACK锁定状态
     */
    String VR_LOCK_STATUS = "VR_LOCK_STATUS";
    //MCU发给OPS，返回结果
    //path		lock
    //Value1   	ACK_status_o
    //Value2	(none)
    int ACTION_IN_WAKEUP_VR = 1;
    int ACTION_OUT_FUNCTION_CONTROL = 1;
    /**
     * Same value, 1, as POWER_STATE_BOOTING.
     */
    int POWER_STATE_START = 1;
    //1 Lock
    int LOCK_STATE_LOCK = 1;
    int ACTION_IN_START_RECORDER = 2;
    int ACTION_OUT_LOCK_CONTROL = 2;
    int ACTION_IN_FINISH_RECORDER = 3;
    int ACTION_IN_CLOSE_VR = 4;
    //2 Unlock
    int LOCK_STATE_UNLOCK = 0;
    int ACTION_IN_LOCK_VR = 5;
    int ACTION_IN_UNLOCK_VR = 6;

    /**
     * 3、MCU 接收实体按下的功能键触发的动作 （ 0～1033 ）
     * 030～039
     * 1. 2s 以内短按 ：
     * (1) 开机：启动
     * (2) 关机：停止录制
     * 2. 开机时长超过 2s ：
     * (1) 锁定：
     * A. Lock
     * B. 无操作超时 2s 锁定 (Solo 实现）Lock
     * (2) 解锁： Unlock
     * (3) 长按开关机按钮		broadcast
     * （4）硬关机
     */
    String VR_FUNCTION_KEY = "VR_FUNCTION_KEY";
    //1 短按
    int KEY_SHORT_PRESS = 0;
    //2 长按
    int KEY_LONG_PRESS = 1;
    /**
     * 4 MCU返回ACK获取VR状态信息
     */
    String VR_RECORDER_STATUS = "VR_RECORDER_STATUS";
    //MCU发给OPS，返回结果  只取最后4部分。。。如：
    // 10.20.30.33
    //          path		features
    //                  Value1	systemFeatures
    //                  Value2	(none)
    int ACTION_IN_VR_STATE = 7;
    //VR的状态包含，也是与按键的其中一个命令
    //02_软件录制开机
    //02	IDLE
    //05	RUNNING
    //08	LASTTIME
    int ACTION_OUT_VR_STATE = 10;
    /**
     * 5 MCU返回ACK录播投屏的IP
     */
    //MCU发给OPS，返回结果  只取最后4部分。。。如：
    // 10.20.30.33
    //          path		features
    //                  Value1	systemFeatures
    //                  Value2	(none)
    int ACTION_IN_GET_VR_IP = 8;
    /**
     * The VR state and IP replies are 10 and 11, while their requests are 7 and 8.
     */
    int ACTION_OUT_VR_IP = 11;
}
