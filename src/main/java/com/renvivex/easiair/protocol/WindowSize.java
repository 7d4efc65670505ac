/*
 * Adds a width and a height to the shared message header, both plain ints that this class neither
 * checks nor converts.
 */
package com.renvivex.easiair.protocol;

/**
 * Size of the window that shows the sender's content.
 */
public class WindowSize extends Message {

    /**
     * Set and read independently, so a message can carry one dimension without the other.
     */
    private int screenWidth;
    private int screenHeight;

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}
