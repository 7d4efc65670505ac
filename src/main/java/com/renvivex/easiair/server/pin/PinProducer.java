/*
 * Base rules for turning network, Ethernet and access-point events into PinListener calls:
 * onConnected with an int IP and a name, or onStateChanged(1) when no address is found. Where
 * queryHotspot is used, an active hotspot found by it takes priority. queryHotspot invokes its
 * callback synchronously, before it returns, so the anonymous callbacks run on the caller's
 * thread. Subclasses override the event methods and notifyPinChanged, and release clears the
 * context.
 */
package com.renvivex.easiair.server.pin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.ap.ApInfo;
import com.renvivex.easiair.server.ap.ApUtil;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

public class PinProducer {

    /**
     * Taken from the runtime class, so subclasses log under their own class names.
     */
    protected final String tag = this.getClass().getSimpleName();
    /**
     * Interface types compared with OneNetConfig's interface type and with the netType passed to
     * onNetworkInit.
     */
    public static final int NET_TYPE_WIFI = 1;
    public static final int NET_TYPE_SLOT_WIRE = 2;
    public static final int NET_TYPE_OTHER = 3;
    public static final int NET_TYPE_UNKNOWN = 4;


    /**
     * Port-map modes; EthernetPinProducer checks PORT_TYPE_ETHERNET, while WifiPinProducer tests
     * the mode against 0.
     */
    public static final int PORT_TYPE_WIFI = 1;
    public static final int PORT_TYPE_ETHERNET = 2;

    protected Context context;

    protected PinListener listener;

    public PinProducer(Context context, PinListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A nonzero ip connects with the given ssid, and 0 reports state 1; netType is not used here.
     */
    public void onNetworkInit(int ip, String ssid, int netType) {
        if (ip != 0) {
            listener.onConnected(ip, ssid);
        } else {
            listener.onStateChanged(1);
        }
    }

    public void onAndroidNetworkEnable(int netType, final String ssid, final int ip) {
        // On Ethernet an active hotspot's IP and name replace the given ones; every other type
        // connects with the given values at once.
        if (netType == ConnectivityManager.TYPE_ETHERNET) {
            queryHotspot(new HotspotCallback() {
                @Override
                public void onResult(boolean isActive, int hostIp, String hotspotName) {
                    if (isActive) {
                        listener.onConnected(hostIp, hotspotName);
                    } else {
                        listener.onConnected(ip, ssid);
                    }
                }
            });
        } else {
            listener.onConnected(ip, ssid);
        }
    }

    /**
     * With the Android network gone, only a hotspot can give a connection; without one, state 1 is
     * reported.
     */
    public void onAndroidNetworkDisable() {
        queryHotspot(new HotspotCallback() {
            @Override
            public void onResult(boolean isActive, int hostIp, String hotspotName) {
                if (isActive) {
                    listener.onConnected(hostIp, hotspotName);
                } else {
                    listener.onStateChanged(1);
                }
            }
        });
    }

    public void onAPEnable() {
        // Acts only while Wi-Fi has no address. With no hotspot and a non-empty local IP, nothing
        // is reported.
        if (SystemUtil.getWifiIpAddress() == 0) {
            queryHotspot(new HotspotCallback() {
                @Override
                public void onResult(boolean isActive, int hostIp, String hotspotName) {
                    if (isActive) {
                        listener.onConnected(hostIp, hotspotName);
                    } else {
                        if (TextUtils.isEmpty(SystemUtil.getLocalIp())) {
                            listener.onStateChanged(1);
                        }
                    }
                }
            });
        }
    }

    public void onAPDisable() {
        Logger.d(tag, "onAPDisable");
        if (SystemUtil.getWifiIpAddress() != 0) {
            Logger.d(tag, "onAPDisable return");
        } else {
            queryHotspot(new HotspotCallback() {
                @Override
                public void onResult(boolean isActive, int hostIp, String hotspotName) {
                    if (isActive) {
                        listener.onConnected(hostIp, hotspotName);
                    } else {
                        // With no hotspot, an empty local IP gives state 1; otherwise the local IP
                        // is reported under the connect_ethernet label, read through AppContext
                        // rather than the context field.
                        if (TextUtils.isEmpty(SystemUtil.getLocalIp())) {
                            listener.onStateChanged(1);
                        } else {
                            int currentHostIp = SystemUtil.ipStringToInt(SystemUtil.getLocalIp());
                            listener.onConnected(currentHostIp, AppContext.getContext().getString(R.string.connect_ethernet));
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing in the base class; subclasses use it to trigger a fresh network check after a
     * port-map change.
     */
    protected void notifyPinChanged() {
        // overridden by subclasses
    }

    public void release() {
        context = null;
    }

    /**
     * ApUtil.selectAp decides whether a hotspot is running. An inactive hotspot, a null ApInfo, or
     * an empty host IP or SSID all give (false, 0, null). Otherwise the host IP string is
     * converted to an int and passed with the SSID.
     */
    protected void queryHotspot(HotspotCallback callback) {
        boolean isActive = ApUtil.selectAp();
        if (!isActive) {
            Logger.d(tag, "Hotspot is not running");
            callback.onResult(false, 0, null);
        } else {
            ApInfo apInfo = ApUtil.getApInfo();
            if (apInfo == null) {
                Logger.d(tag, "Hotspot is null");
                callback.onResult(false, 0, null);
                // The return is needed because the code below reads apInfo.
                return;
            }
            final String hostIp = apInfo.getHostIp();
            final String hotspotName = apInfo.getSsid();
            Logger.d(tag, "Hotspot hostIp:" + hostIp + ", ssid:" + hotspotName);
            if (TextUtils.isEmpty(hostIp) || TextUtils.isEmpty((hotspotName))) {
                callback.onResult(false, 0, null);
            } else {
                int currentHostIp = SystemUtil.ipStringToInt(hostIp);
                callback.onResult(true, currentHostIp, hotspotName);
            }
        }
    }

    /**
     * Package-private, so only producers in this package supply these callbacks.
     */
    interface HotspotCallback {
        void onResult(boolean isActive, int hostIp, String hotspotName);
    }


}
