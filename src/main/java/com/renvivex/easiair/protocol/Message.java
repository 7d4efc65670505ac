/*
 * Holds the header fields every protocol message shares; subclasses inherit them and add their
 * body fields. Command type, id and sequence are set together through buildBaseMessage, while
 * version and timestamp have their own setters. The type and id have getters but no setters of
 * their own.
 */
package com.renvivex.easiair.protocol;

import java.io.Serializable;

/**
 * Header of every protocol message: version, command type and id, sequence and send time.
 * Subclasses add the body fields.
 */
public class Message implements Serializable {

    private byte version;
    private byte commandType;
    private byte commandId;
    private int sequence;
    private long timestamp;

    /**
     * Leaves version and timestamp untouched; set those separately.
     */
    public void buildBaseMessage(byte commandType, byte commandId, int sequence) {
        this.commandType = commandType;
        this.commandId = commandId;
        this.sequence = sequence;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte getCommandType() {
        return commandType;
    }

    public byte getCommandId() {
        return commandId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // getClass() names the runtime subclass, giving output such as
        // "ConnectRequest{version=...}", but only the header fields are printed.
        return getClass().getSimpleName() + "{version=" + version + ", type=" + commandType
                + ", id=" + commandId + ", sequence=" + sequence + ", timestamp=" + timestamp + "}";
    }
}
