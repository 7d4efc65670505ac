/*
 * Adds an int state, an int type and a free-text string of additional info to the message header,
 * each set independently.
 */
package com.renvivex.easiair.protocol.airplay;

import com.renvivex.easiair.protocol.Message;

/**
 * State of the AirPlay service for a sender.
 */
public class AirplayState extends Message {

    /**
     * The values of state and type are not restricted by this class.
     */
    private int state;
    private String additionalInfo;
    private int type;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
