/*
 * Codes for sending or clearing a hotkey file, and the three outcomes reported back for a send.
 */
package com.renvivex.libmcuservice.constant;

public interface IHotKeyConstants {
    // 入栈
    int ACTION_IN_SEND_HOTKEY_FILE = 0;
    int ACTION_IN_CLEAR_HOTKEY = 1;

    //出栈
    int ACTION_OUT_SEND_FILE_FAIL = 0;
    int ACTION_OUT_SEND_FILE_SCUCCESS = 1;
    int ACTION_OUT_SEND_FILE_OCCUPY = 2;


}
