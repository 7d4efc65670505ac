/*
 * Mutable carrier that pairs a protocol Message with a host and a port, filled through setters
 * after the empty constructor.
 */
package com.renvivex.easiair.server.device;

import com.renvivex.easiair.protocol.Message;

/**
 * Plain holder. host and message are null and port is 0 until set.
 */
public class Envelope {
    private String host;
    /**
     * Stored as given; no range check on the port.
     */
    private int port;
    private Message message;

    public Envelope() {

    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
