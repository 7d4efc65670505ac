/*
 * Adds the sender's PIN, name, type and version to the message header as plain values, with no
 * checks in this class.
 */
package com.renvivex.easiair.protocol.connect;

import com.renvivex.easiair.protocol.Message;

/**
 * A sender asks to connect with the PIN shown on the receiver.
 */
public class ConnectRequest extends Message {

    /**
     * Kept as a String, so a PIN with leading zeros keeps them.
     */
    private String pinCode;
    private String deviceName;
    private int deviceType;
    private String deviceVersion;

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }
}
