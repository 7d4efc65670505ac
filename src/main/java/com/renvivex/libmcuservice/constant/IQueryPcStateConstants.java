/*
 * PC start, state query and recovery codes, with PC state values in both reply and send forms.
 */
package com.renvivex.libmcuservice.constant;

public interface IQueryPcStateConstants {
    //入栈
    int ACTION_IN_START_PC = 1;
    int ACTION_IN_QUERY_PC_STATE = 2; // 查询PC状态
    int ACTION_IN_RECOVERY_PC = 3; // 恢复PC状态

    //出栈
    int ACTION_OUT_PC_STATE = 2;// 查询PC状态返回

    // 通用
    String KEY_PC_STATE = "PC_STATE";
    // PC状态取值， 只做为返回值使用，不做为发送值使用
    int VALUE_PC_STATE_PC_OFF = 0;
    int VALUE_PC_STATE_PC_SLEEP = 1;
    int VALUE_PC_STATE_PC_HIBERNATE = 2;
    int VALUE_PC_STATE_PC_ON = 3;

    // PC状态，发送到MCU使用的值
    byte VALUE_PC_STATUS_OFF = 0;
    byte VALUE_PC_STATUS_SLEEP = 1;
    byte VALUE_PC_STATUS_HIBERNATE = 2;
    byte VALUE_PC_STATUS_ON = 3;

}
