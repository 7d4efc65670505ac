package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * Whether the sender is showing a PPT.
 */
public class PptStatusMessage extends Message {

    private boolean pptMode;

    public boolean getPptMode() {
        return pptMode;
    }

    public void setPptMode(boolean pptMode) {
        this.pptMode = pptMode;
    }
}
