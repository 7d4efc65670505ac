package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * Whether the receiver's windows are locked (1) or not (0).
 */
public class LockState extends Message {

    private int windowsLocked;

    public int getWindowsLocked() {
        return windowsLocked;
    }

    public void setWindowsLocked(int windowsLocked) {
        this.windowsLocked = windowsLocked;
    }
}
