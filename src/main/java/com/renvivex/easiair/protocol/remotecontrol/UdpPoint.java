/*
 * Bean for one touch sample: an enable flag, an int timestamp and float x and y coordinates that
 * the remote control module reads to place the touch.
 */
package com.renvivex.easiair.protocol.remotecontrol;

import com.renvivex.easiair.protocol.Message;

/**
 * One touch point sent over UDP, x and y scaled to 0..65535.
 */
public class UdpPoint extends Message {

    private int enable;
    private int timeStamp;
    /**
     * Floats, so a scaled position such as 32767.5, the middle of the 0..65535 range, keeps its
     * fraction.
     */
    private float x;
    private float y;

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
