/*
 * A message carrying two integer codes for a screen share, its display mode and its authorize
 * mode, as plain fields.
 */
package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

public class ScreenShareRequest extends Message {
    /**
     * 显示模式
     */
    private int displayMode;

    /**
     * 投屏授权模式
     */
    private int authorizeMode;

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getAuthorizeMode() {
        return authorizeMode;
    }

    /**
     * No range check is made here; any int is stored as given.
     */
    public void setAuthorizeMode(int authorizeMode) {
        this.authorizeMode = authorizeMode;
    }
}
