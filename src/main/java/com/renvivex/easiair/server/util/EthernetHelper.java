/*
 * Reports the link state, IP address, netmask and DNS server of one of two ethernet interfaces,
 * chosen by EthernetType when the helper is built. On SDK levels above N each value comes from a
 * reflective call on the platform ethernet service. On older levels it comes from the dhcp system
 * properties for eth0 or eth1, and isEth0Selected decides which. Every getter first checks that a
 * service object was found; if none was, it returns 0 or null.
 */
package com.renvivex.easiair.server.util;

import android.content.Context;
import android.os.Build;

import com.renvivex.easiair.server.reflect.ReflectHelper;

public class EthernetHelper extends SystemPropertyUtils {

    private static final String ETH0_NAME = "eth0";
    private static final String DNS1_ETH0_KEY = "dhcp.eth0.dns1";
    private static final String DNS1_ETH1_KEY = "dhcp.eth1.dns1";
    private static final String MASK_ETH0_KEY = "dhcp.eth0.mask";
    private static final String MASK_ETH1_KEY = "dhcp.eth1.mask";
    private static final String IP_ETH0_KEY = "dhcp.eth0.ipaddress";
    private static final String IP_ETH1_KEY = "dhcp.eth1.ipaddress";

    /**
     * Stays null when ethernetType is null or the service lookup returns nothing; every getter
     * tests for this before doing anything else.
     */
    private Object ethernetService;

    private EthernetType ethernetType;

    public EthernetHelper(Context context, EthernetType ethernetType) {
        this.ethernetType = ethernetType;
        if (ethernetType == EthernetType.ETHERNET) {
            ethernetService = context.getSystemService("ethernet");
        } else if (ethernetType == EthernetType.ETHERNET_2) {
            ethernetService = context.getSystemService("ethernet2");
        }
    }

    public int getConnectState() {
        if (ethernetService == null) {
            return 0;
        }
        // The reflective result is cast to int and unboxed, so the service method must return a
        // non-null integer.
        return (int) ReflectHelper.on(ethernetService).call("getEthernetConnectState").get();
    }

    public String getIpAddress() {
        if (ethernetService == null) {
            return null;
        }
        // Only levels above N use the reflective getter; N and below read the system property,
        // with null as the fallback when it is unset.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return (String) ReflectHelper.on(ethernetService).call("getIpAddress").get();
        } else {
            return getSystemProperty(isEth0Selected() ? IP_ETH0_KEY : IP_ETH1_KEY, null);
        }
    }

    public String getNetmask() {
        if (ethernetService == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return (String) ReflectHelper.on(ethernetService).call("getNetmask").get();
        } else {
            return getSystemProperty(isEth0Selected() ? MASK_ETH0_KEY : MASK_ETH1_KEY, null);
        }
    }

    public String getDns() {
        if (ethernetService == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return (String) ReflectHelper.on(ethernetService).call("getDns").get();
        } else {
            return getSystemProperty(isEth0Selected() ? DNS1_ETH0_KEY : DNS1_ETH1_KEY, null);
        }
    }

    /**
     * On a 3288 board the interface property overrides ethernetType, and an unset property counts
     * as eth0. For example, an ETHERNET_2 helper on that board with no property set reads the
     * dhcp.eth0.* keys. On other boards ETHERNET maps to eth0 keys and ETHERNET_2 to eth1 keys.
     */
    private boolean isEth0Selected() {
        if (BoardTypeUtils.isRk3288()) {
            // The active interface is read from the system property on this board
            return ETH0_NAME.equals(getSystemProperty("persist.renvivex.network.interface", "eth0"));
        } else {
            return ethernetType == EthernetType.ETHERNET;
        }
    }

    public enum EthernetType {
        ETHERNET,
        ETHERNET_2
    }

}
