/*
 * Extends HidEvents with a way to send one raw (type, code, value) event through the same ISender
 * that the parent gets, plus a table of key and button codes for callers to pass as the code.
 */
package com.renvivex.easiair.server.util;

import com.evrebex.rmi.HidEvents;
import com.evrebex.rmi.ISender;

public class HidKeyEvents extends HidEvents {
    /**
     * Kept here as well because sendKeyEvent writes to it directly instead of going through the
     * parent.
     */
    private ISender sender;

    public HidKeyEvents(ISender sender, int vendorId, int productId) {
        super(sender, vendorId, productId);
        this.sender = sender;
    }

    /**
     * Passes the three values unchanged to sender.write and returns its result; no check is made
     * on them here.
     */
    public boolean sendKeyEvent(int type, int code, int value) {
        return sender.write(type, code, value);
    }

    /**
     * These values match the Linux input event codes of the same names.
     */
    public static class KeyCode {
        public static final int KEY_UP = 103;
        public static final int KEY_LEFT = 105;
        public static final int KEY_RIGHT = 106;
        public static final int KEY_DOWN = 108 ;
        public static final int KEY_COMPOSE = 127;
        public static final int KEY_BACK = 158;
        public static final int KEY_HOMEPAGE = 172;
        public static final int KEY_SELECT = 0x0161;
        public static final int BTN_LEFT = 0x110;
        public static final int BTN_RIGHT = 0x111;
    }
}
