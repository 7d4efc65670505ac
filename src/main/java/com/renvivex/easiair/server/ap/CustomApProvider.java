/*
 * Describes an access point run by a system service rather than the Android hotspot API.
 * isApEnabled first rejects third-party boards, then checks a service-status system property whose
 * name and expected value depend on the board family. getApInfo reads a key=value file from disk,
 * strips surrounding quotes from ssid and psk, takes the host IP from the #host_ip entry and the
 * band from a persistent property that defaults to unknown.
 */
package com.renvivex.easiair.server.ap;

import com.renvivex.easiair.server.util.BoardTypeUtils;
import com.renvivex.easiair.server.util.SystemPropertyUtils;
import com.renvivex.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CustomApProvider extends SystemPropertyUtils implements ApProvider {

    private static final String TAG = "CustomAp";

    private static final String BAND_PROP = "persist.sys.ap.band";

    private static final String V1_SERVICE_PROP = "init.svc.hostapd_service";

    private static final String V2_SERVICE_PROP = "init.ap_service.success";

    private static final String CONFIG_PATH = "/data/misc/wifi/sta.conf";

    private static final String HOST_IP_KEY = "#host_ip";

    private String getBand() {
        return getSystemProperty(BAND_PROP, "unknown");
    }

    /**
     * Board families listed here are checked through the V1 service property; every other
     * non-third-party board uses the V2 property.
     */
    private boolean isSpecialDevice() {
        return BoardTypeUtils.isHisiV510()
                || BoardTypeUtils.isMsd638()
                || BoardTypeUtils.isMsd6369()
                || BoardTypeUtils.isMsd608()
                || BoardTypeUtils.isMtk5508();
    }

    private boolean isV1ServiceRunning() {
        String apV1ServiceStatus = getSystemProperty(V1_SERVICE_PROP);
        Logger.d(TAG, "isApV1ServiceRunning apV1ServiceStatus:" + apV1ServiceStatus);
        return "running".equals(apV1ServiceStatus);
    }

    private boolean isV2ServiceRunning() {
        String apV2ServiceStatus = getSystemProperty(V2_SERVICE_PROP);
        Logger.d(TAG, "isApV2ServiceRunning apV2ServiceStatus:" + apV2ServiceStatus);
        return "1".equals(apV2ServiceStatus);
    }

    /**
     * Returns null when the file is missing, unreadable or yields no pairs, which getApInfo passes
     * on as a null ApInfo.
     */
    private Map<String, String> readConfigMap() {
        Map<String, String> apInfo = null;
        try {
            apInfo = parseConfig(new FileInputStream(CONFIG_PATH));
        } catch (FileNotFoundException e) {
            Logger.f(TAG, "readApWifiConfig FileNotFoundException" + e);
        }
        if (apInfo != null) {
            // Values in the config file may be wrapped in double quotes
            String ssid = apInfo.get("ssid");
            String psk = apInfo.get("psk");
            // For example "abc" becomes abc, while unquoted or half-quoted values are kept as they
            // are.
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                apInfo.put("ssid", ssid.substring(1, ssid.length() - 1));
            }
            if (psk != null && psk.startsWith("\"") && psk.endsWith("\"")) {
                apInfo.put("psk", psk.substring(1, psk.length() - 1));
            }
        }
        return apInfo;
    }

    /**
     * Reads the whole stream, splits it into lines on CR or LF, then splits each line on '=': the
     * first token, trimmed, is the key and the second, untrimmed, is the value. Lines without a
     * second token are skipped, and a repeated key keeps its last value. The stream is closed in
     * every case.
     */
    private Map<String, String> parseConfig(InputStream file) {
        String key = null;
        String value = null;
        Map<String, String> configInfo = new HashMap<String, String>();
        try {
            byte[] bytes = new byte[file.available()];
            file.read(bytes);
            String str = new String(bytes, "UTF-8");
            StringTokenizer items = new StringTokenizer(str, "\r\n");
            while (items.hasMoreTokens()) {
                StringTokenizer it = new StringTokenizer(items.nextToken(), "=");
                key = it.nextToken();
                if (key != null && it.hasMoreTokens()) {
                    value = it.nextToken();
                    configInfo.put(key.trim(), value);
                }
            }
        } catch (IOException e) {
            Logger.f(TAG, "parseFile IOException" + e);
            configInfo = null;
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                Logger.f(TAG, "parseFile close io" + e);
            }
        }
        // An empty result becomes null, the same signal as a read failure.
        if (configInfo != null && configInfo.isEmpty()) {
            configInfo = null;
        }
        return configInfo;
    }

    @Override
    public boolean isApEnabled() {
        // Returning false here makes ApUtil fall through to the Wi-Fi hotspot check on third-party
        // boards.
        if (BoardTypeUtils.isThirdPartyBoard()) {
            return false;
        } else {
            return isSpecialDevice() ? isV1ServiceRunning() : isV2ServiceRunning();
        }
    }

    @Override
    public ApInfo getApInfo() {
        Map<String, String> config = readConfigMap();
        if (config == null) {
            return null;
        } else {
            ApInfo apInfo = new ApInfo();
            // The host IP sits under the #host_ip key, which the parser reads like any other line
            // because it does not skip lines starting with #.
            apInfo.setHostIp(config.get(HOST_IP_KEY));
            apInfo.setSsid(config.get("ssid"));
            apInfo.setPsk(config.get("psk"));
            apInfo.setBand(getBand());
            return apInfo;
        }
    }
}
