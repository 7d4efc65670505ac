/*
 * Holds string constants: six key names for network settings (host IP, SSID, PSK, port, band,
 * version) and the CRLF and equals-sign separators.
 */
package com.renvivex.easiair.server.util;

public class NetworkKeys {
    public static final String HOST_IP_KEY = "host_ip";

    public static final String SSID_KEY = "ssid";

    public static final String PSK_KEY = "psk";

    public static final String PORT_KEY = "port";

    public static final String BAND_KEY = "band";

    public static final String VERSION_KEY = "version";

    public static final String CRLF = "\r\n";

    public static final String EQUALS = "=";
}
