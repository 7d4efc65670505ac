/*
 * Collects the announced device's name, UUID, MAC and EDID in fields and passes all four to the
 * descriptor constructor in build(). Setters may run in any order, and each returns the builder so
 * calls can chain.
 */
package com.evrebex.tv.airplay.utils;

import com.evrebex.tv.airplay.beans.AirPlayDeviceDescriptor;

/**
 * Chainable builder of the AirPlayDeviceDescriptor the server announces. Ports stay 0 (any).
 */
public class AirPlayDeviceDescriptorBuilder {
    private String deviceName;
    private String uuid;
    /**
     * The setters keep the caller's array reference as given; this builder makes no copy.
     */
    private int[] mac;
    private int[] edid;

    public AirPlayDeviceDescriptorBuilder setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public AirPlayDeviceDescriptorBuilder setUUID(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public AirPlayDeviceDescriptorBuilder setMac(int[] mac) {
        this.mac = mac;
        return this;
    }

    public AirPlayDeviceDescriptorBuilder setEdid(int[] edid) {
        this.edid = edid;
        return this;
    }

    public AirPlayDeviceDescriptor build() {
        // Any field that was never set reaches the constructor as null.
        return new AirPlayDeviceDescriptor(deviceName, uuid, mac, edid);
    }
}
