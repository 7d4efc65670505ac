/*
 * Describes the device's standard Android Wi-Fi hotspot by calling WifiManager methods and fields
 * through reflection. The WifiManager is fetched once in the constructor from AppContext, so the
 * application context must exist before construction. isApEnabled reads the hotspot state,
 * getApInfo combines the hotspot configuration with the IPv4 address found on wlan0 and a band
 * label read from a private field, and setApEnabled switches the hotspot using the current
 * configuration. Reflection failures are logged and turned into default values rather than thrown.
 */
package com.renvivex.easiair.server.ap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.renvivex.easiair.server.AppContext;
import com.renvivex.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class WifiApProvider implements ApProvider {

    private static final String TAG = "WiFiAp";

    private WifiManager wifiManager = null;

    public WifiApProvider() {
        this.wifiManager = (WifiManager) AppContext.getContext().getApplicationContext()
                                                  .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Reads an int field by name, even a private one, returning -1 if the field is missing,
     * inaccessible or not an Integer.
     */
    private int getIntField(final String name, final Object object) {
        int value = -1;
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            value = (Integer) field.get(object);
        } catch (Exception e) {
            Logger.f(TAG,"getFieldValueByFieldName Exception",e);
        }
        return value;
    }

    /**
     * Returns null when the method is absent or the call fails.
     */
    private WifiConfiguration getWifiApConfig() {
        WifiConfiguration config = null;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            config = (WifiConfiguration) method.invoke(wifiManager);
        } catch (NoSuchMethodException e) {
            Logger.f(TAG,"getWifiConfiguration NoSuchMethodException",e);
        } catch (Exception e) {
            Logger.f(TAG,"getWifiConfiguration Exception",e);
        }
        return config;
    }

    /**
     * Scans the interfaces for one named wlan0 and returns its first non-loopback IPv4 address;
     * null when there is none or enumeration fails.
     */
    private String getWlanHostIp() {
        String hostIp = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                        en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if ("wlan0".equals(intf.getName())) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                                    enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            hostIp = inetAddress.getHostAddress();
                            Logger.d(TAG,"getWifiApHostIp: " + hostIp);
                            return hostIp;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Logger.f(TAG,"getWifiApHostIp SocketException",e);
        }
        Logger.f(TAG,"getWifiApHostIp is null ");
        return hostIp;
    }

    /**
     * Maps the apBand field: -1, from a null config or a failed read, gives unknown, 0 gives 2g4,
     * and any other value gives 5g.
     */
    private String getBandName(final WifiConfiguration config) {
        int band;
        if (config != null) {
            band = getIntField("apBand", config);
        } else {
            band = -1;
        }
        Logger.d(TAG,"getWifiApBand:" + band);
        return band == -1 ? "unknown" : (band == 0 ? "2g4" : "5g");

    }

    /**
     * Passes the current hotspot configuration back with the requested on/off flag; returns false
     * if the method is absent or the call fails.
     */
    public boolean setApEnabled(final boolean apEnabled) {
        boolean result = false;
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
                            WifiConfiguration.class, boolean.class);
            result = (Boolean) method.invoke(wifiManager, getWifiApConfig(), apEnabled);
        } catch (Exception e) {
            Logger.f(TAG,"setWifiApEnabled Exception",e);
        }
        Logger.d(TAG,"setWifiApEnabled result: " + result);
        return result;
    }

    @Override
    public boolean isApEnabled() {
        // Starts at 0 so a failed reflective call reads as disabled; only a reported state of
        // exactly 13 counts as on.
        int status = 0;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            status = (Integer) method.invoke(wifiManager);
        } catch (NoSuchMethodException e) {
            Logger.f(TAG,"isWifiApOn NoSuchMethodException",e);
        } catch (Exception e) {
            Logger.f(TAG,"isWifiApOn Exception",e);
        }
        Logger.d(TAG,"isWifiApOn status: " + status);
        return status == 13;
    }

    @Override
    public ApInfo getApInfo() {
        WifiConfiguration config = getWifiApConfig();
        if (config == null) {
            return null;
        }
        // The SSID and key come straight from the configuration; the IP stays null if wlan0 gets
        // no IPv4 address within the retry window.
        ApInfo apInfo = new ApInfo();
        String hostIp = getWlanHostIp();
        long startTime = SystemClock.elapsedRealtime();
        // wlan0 may not have an address yet; keep retrying for up to 500 ms
        while (hostIp == null && SystemClock.elapsedRealtime() - startTime < 500) {
            hostIp = getWlanHostIp();
        }
        apInfo.setHostIp(hostIp);
        apInfo.setSsid(config.SSID);
        apInfo.setPsk(config.preSharedKey);
        apInfo.setBand(getBandName(config));
        return apInfo;
    }
}
