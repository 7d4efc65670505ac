package com.renvivex.easiair.protocol;

/**
 * Message that names one TCP port of the sender.
 */
public class SinglePort extends Message {

    private int port;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
