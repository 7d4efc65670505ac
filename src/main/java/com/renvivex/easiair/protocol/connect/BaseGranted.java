/*
 * Describes one device as a message: its identity, name, type and protocol version, plus an array
 * of Function entries that each pair a command type with a state. GrantedRequest carries an array
 * of these.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * One device with its functions and their states, as the admin sees it.
 */
public class BaseGranted extends Message {

    private String identity;
    private String name;
    private int type;
    /**
     * Held as a byte, matching the width of the version field in the Message header.
     */
    private byte protoVersion;
    private Function[] functions;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte getProtoVersion() {
        return protoVersion;
    }

    public void setProtoVersion(byte protoVersion) {
        this.protoVersion = protoVersion;
    }

    public Function[] getFunctions() {
        return functions;
    }

    /**
     * The array reference is stored as given, so later changes to the caller's array show up here.
     */
    public void setFunctions(Function[] functions) {
        this.functions = functions;
    }
}
