package com.renvivex.easiair.protocol.connect;

import java.io.Serializable;

/**
 * One function of a device (its command type) and its state.
 */
public class Function implements Serializable {

    private int type;
    private int state;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
