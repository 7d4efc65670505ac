package com.renvivex.easiair.server.device;

import com.renvivex.easiair.protocol.Message;

/**
 * Plain holder. key and message are null and code is 0 until set.
 */
public class Envelope {
    private String key;
    private int code;
    private Message message;

    public Envelope() {

    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
