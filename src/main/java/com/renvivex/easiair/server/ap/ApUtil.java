/*
 * Picks which access point to advertise and renders its details as text. selectAp has to run
 * first: it probes the custom provider before the Wi-Fi hotspot one and keeps the first enabled
 * one in shared static state. getApInfo and buildNetConfig read that state, and both return null
 * before any selection or when neither provider is on.
 */
package com.renvivex.easiair.server.ap;

import com.renvivex.log.Logger;

public class ApUtil {

    private static final String TAG = "ApUtil";

    private static WifiApProvider wifiAp = new WifiApProvider();
    private static CustomApProvider customAp = new CustomApProvider();

    private static ApProvider currentAp;

    public static boolean selectAp() {
        boolean result = false;
        if (customAp.isApEnabled()) {
            currentAp = customAp;
            result = true;
        } else if (wifiAp.isApEnabled()) {
            currentAp = wifiAp;
            result = true;
        } else {
            currentAp = null;
            result = false;
        }
        return result;
    }

    /**
     * Writes one key=value line per field, each ended by CRLF, in the order host_ip, ssid, psk,
     * port, band, version; for example port 8000 gives the line port=8000. A null field is written
     * as the word null.
     */
    public static String buildNetConfig(int port, String version) {
        ApInfo apInfo = getApInfo();
        if (apInfo == null) {
            Logger.d(TAG, "buildNetConfig failed: ApInfo is null");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("host_ip")
          .append("=")
          .append(apInfo.getHostIp())
          .append("\r\n");

        sb.append("ssid")
          .append("=")
          .append(apInfo.getSsid())
          .append("\r\n");

        sb.append("psk")
          .append("=")
          .append(apInfo.getPsk())
          .append("\r\n");

        sb.append("port")
          .append("=")
          .append(port)
          .append("\r\n");

        sb.append("band")
          .append("=")
          .append(apInfo.getBand())
          .append("\r\n");

        sb.append("version")
          .append("=")
          .append(version)
          .append("\r\n");
        return sb.toString();
    }

    public static ApInfo getApInfo() {
        if (currentAp == null) {
            return null;
        } else {
            return currentAp.getApInfo();
        }

    }
}
