package com.renvivex.libmcuservice.constant;

/**
 * IN and OUT opcodes overlap here (1 and 3 occur in both), so only the direction separates them.
 * Time values are UTC.
 */
public interface ITimerConstants {

    /**
     * 开机闹钟 设定
     * OPS --> MCU
     * path         	set_timer
     * 				Value1   	timedData ( UTC time )
     * 				Value2       time_type (0	unplug、1   unkown、2	poweron、3		unplug、4		recovery、5		sleep、6		poweroff、7		8	)
     */
    int ACTION_IN_SET_STARTUP_ALARM = 1;

    /**
     * 关机闹钟时间回应
     * MCU --> OPS
     * path		set_timer_ack
     *                  Value1   	Verify_result
     *                  Value2	(none)
     */
    int ACTION_OUT_SET_MCU_TIME = 1;


    /**
     * RTC 时间同步
     * OPS --> MCU
     * path		set_time
     *                 Value1   	timedData ( UTC time )
     *                 Value2	(none)
     */
    int ACTION_IN_SET_MCU_TIME = 3;


    /**
     * 取得 MCU时间 回应
     * MCU --> OPS
     * path		get_mcu_time_ack
     *                  Value1   	Verify_result
     *                  Value2	(none)
     */
    int ACTION_OUT_GET_MCU_TIME = 2;


    /**
     * 取得 MCU时间
     * OPS --> MCU
     * path         get_mcu_time
     * Value1   	(none)
     * Value2	(none)
     */
    int ACTION_IN_GET_MCU_TIME = 4;

    /**
     * 获取 RTC LSE 状态及回应
     */
    int ACTION_IN_GET_RTC_LSE_STATUS = 6;
    /**
     * The LSE reply is 7, one above its request 6, unlike the other pairs in this file, which
     * reuse a single number.
     */
    int ACTION_OUT_GET_RTC_LSE_STATUS = 7;


    /**
     * RTC 错误状态
     * MCU --> OPS
     * path		rtc_error
     *                 Value1   	rtc_error_status (*)
     *                 Value2	(none)
     *
     * (*) rtc_error_status
     * 	0	RTC READY
     * 	1	Reserved
     * 	2	RTC invalid
     * 	3	Reserved
     */
    int ACTION_OUT_RTC_ERROR = 3;


    /**
     * Bundle keys for the timer messages; each constant's string is the wire key.
     */
    String KEY_SET_MCU_TIME_ACK_RESULT = "setTimeAck_result";
    String KEY_SYSTEM_TIME = "KEY_SYSTEM_TIME";
    String KEY_STARTUP_TIME_SECONDS = "KEY_STARTUP_TIME_SECONDS";
    String KEY_GET_MCU_TIME_ACK_RESULT = "getTimeAck_result";
    String KEY_GET_RTC_LSE_STATUS = "KEY_GET_RTC_LSE_STATUS";
    /**
     * Carries rtc_error_status: 0 means ready, 2 means invalid, and 1 and 3 are reserved.
     */
    String KEY_RTC_ERRPR_TYPE = "KEY_RTC_ERRPR_TYPE";
}
