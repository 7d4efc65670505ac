package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * Fill the window (1) or keep the aspect (0).
 */
public class FullScreenRequest extends Message {

    private int fill;

    public int getFill() {
        return fill;
    }
}
