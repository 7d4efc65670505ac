/*
 * Action codes, extras keys and state values for keypad lock, child lock and remote control enable
 * state.
 */
package com.renvivex.libmcuservice.constant;

public interface IKeyLockerConstants {
    int ACTION_IN_SET_KEYPAD_LOCK = 1;
    int ACTION_IN_CLEAR_KEYPAD_LOCK = 2;
    int ACTION_IN_SET_CHILD_LOCK_STATE = 3;
    int ACTION_IN_SET_REMOTE_CONTROL_STATE = 4;
    int ACTION_IN_GET_REMOTE_CONTROL_STATE = 5;

    /**
     * Only keypad lock setting and remote control state reading have outbound codes, numbered 1
     * and 2.
     */
    int ACTION_OUT_SET_KEYPAD_LOCK = 1;
    int ACTION_OUT_GET_REMOTE_CONTROL_STATE = 2;

    String KEY_SET_CHILD_LOCK = "KEY_SET_CHILD_LOCK";
    String KEY_SET_REMOTE_CONTROL = "KEY_SET_REMOTE_CONTROL";
    String KEY_GET_REMOTE_CONTROL = "KEY_GET_REMOTE_CONTROL";

    /**
     * Remote control state is one of 0 disabled, 1 enabled or 2 pass-through.
     */
    int REMOTE_CONTROL_DISABLE = 0;
    int REMOTE_CONTROL_ENABLE = 1;
    int REMOTE_CONTROL_PASS_THROUGH = 2;

}
