/*
 * Action codes and an extras key for amplifier messages: inbound codes 1 to 3 set either amplifier
 * or query status, and outbound code 1 reports it.
 */
package com.renvivex.libmcuservice.constant;

public interface IAmplifierConstants {
    /** 内部广播action **/
    int ACTION_IN_SET_INSIDE_AMP = 1;
    int ACTION_IN_SET_OUTSIDE_AMP = 2;
    int ACTION_IN_GET_AMP_STATUS = 3;

    /** 外部广播 **/
    String KEY_RECEIVE_AMPLIFIER_STATUS = "KEY_GET_AMP_STATUS";
    int ACTION_OUT_RECEIVE_AMPLIFIER_STATUS = 1;
}
