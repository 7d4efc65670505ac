/*
 * Holds the temperature-status opcode, 1 in both directions, and the key for its reply.
 */
package com.renvivex.libmcuservice.constant;

public interface ITemperatureConstants {

    /**
     * 获取温度传感器状态信息
     * OPS <-> MCU
     * **/
    int ACTION_IN_GET_TEMPERATURE_STATUS = 1;
    int ACTION_OUT_RECEIVE_TEMPERATURE_STATUS = 1;
    String KEY_RECEIVE_TEMPERATURE_STATUS = "KEY_RECEIVE_TEMPERATURE_STATUS";
}
