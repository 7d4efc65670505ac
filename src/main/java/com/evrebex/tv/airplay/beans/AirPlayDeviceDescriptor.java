/*
 * Mutable holder for device name, uuid, MAC and EDID arrays, and a port range. The constructor
 * leaves minPort and maxPort at 0 until their setters run. The arrays are stored and returned by
 * reference, so editing a returned array changes the descriptor.
 */
package com.evrebex.tv.airplay.beans;

public class AirPlayDeviceDescriptor {

    // Those variables may be use in JNI
    private String deviceName;
    private String uuid;
    private int[] mac;
    private int[] edid;
    /**
     * No check that minPort is not above maxPort.
     */
    private int minPort;
    private int maxPort;

    public AirPlayDeviceDescriptor(String deviceName, String uuid, int[] mac, int[] edid) {
        this.deviceName = deviceName;
        this.uuid = uuid;
        this.mac = mac;
        this.edid = edid;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMac(int[] mac) {
        this.mac = mac;
    }

    public void setEdid(int[] edid) {
        this.edid = edid;
    }

    public void setMinPort(int minPort) {
        this.minPort = minPort;
    }

    public void setMaxPort(int maxPort) {
        this.maxPort = maxPort;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUuid() {
        return uuid;
    }

    public int[] getMac() {
        return mac;
    }

    public int[] getEdid() {
        return edid;
    }

    public int getMinPort() {
        return minPort;
    }

    public int getMaxPort() {
        return maxPort;
    }
}
