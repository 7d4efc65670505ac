/*
 * Receives producer results: a numeric state code, or a connected host IP as an int with a network
 * name.
 */
package com.renvivex.easiair.server.pin;

public interface PinListener {
    void onStateChanged(int stateCode);
    void onConnected(int hostIp, String ssid);
}
