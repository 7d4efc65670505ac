/*
 * Finds a device MAC address and pins it: getMacAddress returns a static cached value, else the
 * value stored in preferences, else the first line of the eth0 sysfs address file, else the Wi-Fi
 * address, and stores any value found. Because the result is saved, the first address found keeps
 * being returned on later runs even if the sources change. AppContext must be set beforehand,
 * since the preference and Wi-Fi lookups use it.
 */
package com.renvivex.activatelib.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceInfo {

    /**
     * Process-wide cache; stays null when no source yields an address, so later calls try every
     * source again.
     */
    private static String cachedMac;

    private DeviceInfo() {
    }

    public static String getWifiMacAddress() {
        Context context = AppContext.getContext();
        String macAddress = null;
        WifiManager wifiManager = (WifiManager) context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo != null ? wifiInfo.getMacAddress() : null;
            // A placeholder MAC is replaced by the hardware address of wlan0
            if ("02:00:00:00:00:00".equals(macAddress)) {
                macAddress = null;
                // Any exception while listing interfaces is swallowed and leaves the result null,
                // as does having no wlan0 interface.
                try {
                    List<NetworkInterface> interfaces = Collections
                            .list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface intf : interfaces) {
                        if (!intf.getName().equalsIgnoreCase("wlan0")) {
                            continue;
                        }
                        byte[] mac = intf.getHardwareAddress();
                        // A wlan0 without a hardware address ends the search with null.
                        if (mac == null) {
                            break;
                        }
                        StringBuilder buf = new StringBuilder();
                        for (byte b : mac) {
                            buf.append(String.format("%02X:", b));
                        }
                        // Strips the trailing colon left by the loop; %02X prints two uppercase
                        // hex digits per byte, negative bytes included.
                        if (buf.length() > 0) {
                            buf.deleteCharAt(buf.length() - 1);
                            macAddress = buf.toString();
                        }
                        break;
                    }
                } catch (Exception ex) {
                }
            }
        }
        return macAddress;
    }

    public static String getEthernetMacAddress() {
        String str = "";
        String macSerial = null;
        try {
            BufferedReader input = new BufferedReader(
                    new FileReader("/sys/class/net/eth0/address"), 256);
            try {
                // Only the first line is used; an empty, missing or unreadable file leaves the
                // result null.
                while (str != null) {
                    str = input.readLine();
                    if (str != null) {
                        macSerial = str.trim();
                        break;
                    }
                }
            } finally {
                input.close();
            }
        } catch (Exception ex) {
        }
        return macSerial;
    }

    public static String getMacAddress() {
        if (cachedMac != null) {
            return cachedMac;
        }
        cachedMac = PreferenceUtil.getString(ActivateConstants.MAC_ADDRESS_KEY,
                null);
        if (cachedMac == null) {
            cachedMac = getEthernetMacAddress();
        }
        if (cachedMac == null) {
            cachedMac = getWifiMacAddress();
        }
        if (cachedMac != null) {
            // A value that came from preferences is written back as well, which leaves the stored
            // value unchanged.
            PreferenceUtil.putValue(ActivateConstants.MAC_ADDRESS_KEY,
                    cachedMac);
        }
        return cachedMac;
    }
}
