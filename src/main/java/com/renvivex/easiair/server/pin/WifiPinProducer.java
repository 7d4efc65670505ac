/*
 * PinProducer for boards where the port-map mode decides reporting. With mode 0 the base rules
 * apply. With any other mode, an active hotspot is the only route to onConnected in the overridden
 * methods; otherwise they report state 2, or state 1 when reportStatus finds neither a Wi-Fi
 * address nor a local IP. The receiver's fresh-status action is registered at construction and
 * unregistered in release. onPortmapChanged reads the mode again and calls notifyPinChanged.
 */
package com.renvivex.easiair.server.pin;

import android.content.Context;
import android.text.TextUtils;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.receiver.HostNetworkChangeReceiver;
import com.renvivex.easiair.server.util.OneNetConfig;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;

public class WifiPinProducer extends PinProducer implements HostNetworkChangeReceiver.HostNetworkListener {
    private HostNetworkChangeReceiver receiver;
    /**
     * Port-map mode from OneNetConfig; isWifiPort treats 0 as the Wi-Fi port.
     */
    private int portType;

    public WifiPinProducer(Context context, PinListener listener) {
        super(context, listener);
        portType = OneNetConfig.getPortMapMode(context);
        receiver = new HostNetworkChangeReceiver(this);
        receiver.registerFreshStatusAction(context);
    }


    @Override
    public void onNetworkInit(int ip, String ssid, int netType) {
        // NET_TYPE_OTHER skips the port-map check. For example, netType 1 with mode 2 reports
        // state 2, while netType 3 with mode 2 uses the base rule.
        if (PinProducer.NET_TYPE_OTHER != netType && !isWifiPort()) {
            listener.onStateChanged(2);
        } else {
            super.onNetworkInit(ip, ssid, netType);
        }
    }

    @Override
    public void onAndroidNetworkEnable(int netType, final String ssid, final int ip) {
        if (isWifiPort()) {
            super.onAndroidNetworkEnable(netType, ssid, ip);
        } else {
            // With another port map, an Android network only counts through an active hotspot;
            // otherwise state 2 is reported, whatever netType is.
            queryHotspot(new HotspotCallback() {
                @Override
                public void onResult(boolean isActive, int hostIp, String hotspotName) {
                    if (isActive) {
                        listener.onConnected(hostIp, hotspotName);
                    } else {
                        listener.onStateChanged(2);
                    }
                }
            });
        }
    }

    @Override
    public void onAPEnable() {
        if (isWifiPort()) {
            super.onAPEnable();
        } else {
            queryHotspot(new HotspotCallback() {
                @Override
                public void onResult(boolean isActive, int hostIp, String hotspotName) {
                    if (isActive) {
                        listener.onConnected(hostIp, hotspotName);
                    } else {
                        // Without a hotspot, the state code depends on whether any address is
                        // left.
                        reportStatus();
                    }
                }
            });

        }
    }

    @Override
    public void onAPDisable() {
        if (isWifiPort()) {
            super.onAPDisable();
        } else {
            queryHotspot(new HotspotCallback() {
                @Override
                public void onResult(boolean isActive, int hostIp, String hotspotName) {
                    if (isActive) {
                        listener.onConnected(hostIp, hotspotName);
                    } else {
                        reportStatus();
                    }
                }
            });
        }
    }

    /**
     * Reports state 1 only when the Wi-Fi IP is 0 and the local IP is empty; any remaining address
     * without a hotspot gives state 2.
     */
    private void reportStatus() {
        if (SystemUtil.getWifiIpAddress() == 0 && TextUtils.isEmpty(SystemUtil.getLocalIp())) {
            listener.onStateChanged(1);
        } else {
            listener.onStateChanged(2);
        }
    }


    @Override
    protected void notifyPinChanged() {
        if (isWifiPort()) {
            // For the Wi-Fi port, asks for the network state again through the event bus;
            // otherwise it checks the hotspot right now.
            EventBus.getInstance().post(new Event(ConnectHandler.ACTION_GET_NETWORK));
        } else {
            queryHotspot(new HotspotCallback() {
                @Override
                public void onResult(boolean isActive, int hostIp, String hotspotName) {
                    if (isActive) {
                        listener.onConnected(hostIp, hotspotName);
                    } else {
                        listener.onStateChanged(2);
                    }
                }
            });
        }
    }

    /**
     * Unregistering comes before super.release because the base release clears the context that
     * unregisterActions uses.
     */
    @Override
    public void release() {
        receiver.unregisterActions(context);
        super.release();
    }

    /**
     * Host network change events cause nothing here; this producer reacts to port-map changes and
     * to the events the helper forwards.
     */
    @Override
    public void onNetworkChanged() {
    }

    @Override
    public void onPortmapChanged() {
        // Read before notifyPinChanged so that isWifiPort picks the branch for the new mode.
        portType = OneNetConfig.getPortMapMode(context);
        Logger.d(tag, "onPortMapChange: " + isWifiPort());
        notifyPinChanged();
    }

    private boolean isWifiPort() {
        // Mode 0 counts as the Wi-Fi port map.
        return portType == 0;
    }
}
