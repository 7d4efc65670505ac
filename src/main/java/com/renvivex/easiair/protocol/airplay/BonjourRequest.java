package com.renvivex.easiair.protocol.airplay;

import com.renvivex.easiair.protocol.Message;

/**
 * A sender asks for the AirPlay service information.
 */
public class BonjourRequest extends Message {

    private int authorizeMode;

    public int getAuthorizeMode() {
        return authorizeMode;
    }

    public void setAuthorizeMode(int authorizeMode) {
        this.authorizeMode = authorizeMode;
    }
}
