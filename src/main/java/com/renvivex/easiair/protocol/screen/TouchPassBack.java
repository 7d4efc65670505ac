package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * Turns touch pass-back to the sender on (1) or off (0).
 */
public class TouchPassBack extends Message {

    private int toggle;

    public int getToggle() {
        return toggle;
    }

    public void setToggle(int toggle) {
        this.toggle = toggle;
    }
}
