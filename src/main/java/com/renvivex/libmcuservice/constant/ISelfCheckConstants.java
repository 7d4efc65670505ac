/*
 * Opcodes for fetching self-check results, 0 in and 1 out, with the reply's key.
 */
package com.renvivex.libmcuservice.constant;

public interface ISelfCheckConstants {
    int ACTION_IN_GET_SELF_CHECK_RESULTS = 0;
    int ACTION_OUT_GET_SELF_CHECK_RESULTS_ACK = 1;

    String KEY_GET_SELF_CHECK_ACK_RESULTS = "getSelfCheckAck_results";
}
