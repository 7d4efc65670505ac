/*
 * Turns network and access-point events into PinListener results on boards that can reach the host
 * over a slot-wire interface, an Ethernet port map or a hotspot. A HostNetworkChangeReceiver is
 * registered at construction and unregistered in release. Most paths end in onConnected with an
 * int IP and a name, or in onStateChanged with 1 when no nonzero IP is found, or 2 when the port
 * map is not Ethernet. queryHotspot answers synchronously, and an active hotspot wins over the
 * Ethernet path. The port-map mode is read at construction and read again in onPortmapChanged.
 */
package com.renvivex.easiair.server.pin;

import android.content.Context;
import android.net.ConnectivityManager;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.receiver.HostNetworkChangeReceiver;
import com.renvivex.easiair.server.util.OneNetConfig;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

public class EthernetPinProducer extends PinProducer implements HostNetworkChangeReceiver.HostNetworkListener {

    private HostNetworkChangeReceiver receiver;

    /**
     * Port-map mode from OneNetConfig; isSlotWire compares it with PORT_TYPE_ETHERNET.
     */
    private int portType;

    public EthernetPinProducer(Context context, PinListener listener) {
        super(context, listener);
        Logger.d(tag, "ModulesPINProducer");
        portType = OneNetConfig.getPortMapMode(context);
        receiver = new HostNetworkChangeReceiver(this);
        receiver.registerNetworkActions(context);
    }

    @Override
    public void onNetworkInit(int ip, String ssid, int netType) {
        Logger.d(tag, "onNetworkInit");
        // Only the literal 2 (the value of NET_TYPE_SLOT_WIRE) takes the Ethernet path; any other
        // type uses the base rule, where a nonzero ip connects and 0 reports state 1.
        if (netType == 2) {
            Logger.d(tag, "NETWORK_ETHERNET: " + OneNetConfig.getHostIp(context));
            onHandleEthernet(ip, ssid);
        } else {
            super.onNetworkInit(ip, ssid, netType);
        }
    }

    /**
     * Decides from the configured host interface type and the port map, not from the caller's
     * network type.
     */
    private void onHandleEthernet(int ip, String ssid) {
        Logger.d(tag, "onHandleEthernet: " + ip);
        int interfaceType = OneNetConfig.getNetInterfaceType(context);
        // A slot-wire interface uses the passed ip and ignores the port map.
        if (interfaceType == PinProducer.NET_TYPE_SLOT_WIRE) {
            Logger.d(tag, "onHandleEthernet: NET_TYPE_SLOT_WIRE");
            if (ip != 0) {
                listener.onConnected(ip, ssid);
            } else {
                listener.onStateChanged(1);
            }
            return;
        }
        // Otherwise only the Ethernet port map goes on; any other mode reports state 2.
        if (!isSlotWire()) {
            Logger.d(tag, "onHandleEthernet not isPortOnCurrentSystem");
            listener.onStateChanged(2);
            return;
        }
        // For a Wi-Fi host interface the reported name becomes the host's Wi-Fi SSID instead of
        // the passed ssid.
        if (interfaceType == OneNetConfig.NET_TYPE_WIFI) {
            Logger.d(tag, "onHandleEthernet: NET_TYPE_WIFI " + OneNetConfig.getHostIp(context));
            ssid = OneNetConfig.getWifiSsid(context);
        }
        // The configured host IP is reported, not the passed ip; if it converts to 0, state 1 is
        // sent instead.
        int hostIp = SystemUtil.ipStringToInt(OneNetConfig.getHostIp(context));
        if (hostIp == 0) {
            listener.onStateChanged(1);
        } else {
            listener.onConnected(hostIp, ssid);
        }
    }

    @Override
    public void onAndroidNetworkEnable(int netType, String ssid, final int ip) {
        Logger.d(tag, "onAndroidNetworkEnable: " + SystemUtil.intToIp(ip));
        // Wi-Fi connects with the given ip at once; network types other than Wi-Fi and Ethernet
        // produce no callback here.
        if (netType == ConnectivityManager.TYPE_WIFI) {
            Logger.d(tag, "onAndroidNetworkEnable: TYPE_WIFI");
            listener.onConnected(ip, ssid);
        } else if (netType == ConnectivityManager.TYPE_ETHERNET) {
            Logger.d(tag, "onAndroidNetworkEnable: TYPE_ETHERNET " + OneNetConfig.getHostIp(context));
            // On Ethernet an active hotspot's IP and name win; otherwise the given ip and ssid go
            // through the port-map checks in onHandleEthernet.
            queryHotspot(new HotspotCallback() {
                @Override
                public void onResult(boolean isActive, int hostIp, String hotspotName) {
                    if (isActive) {
                        listener.onConnected(hostIp, hotspotName);
                    } else {
                        onHandleEthernet(ip, ssid);
                    }
                }
            });
        }
    }

    @Override
    protected void notifyPinChanged() {
        // Asks for the network state again through the event bus instead of working it out here.
        EventBus.getInstance().post(new Event(ConnectHandler.ACTION_GET_NETWORK));
    }

    @Override
    public void onAPDisable() {
        // While Wi-Fi has an address, losing the access point changes nothing.
        if (SystemUtil.getWifiIpAddress() != 0) {
            Logger.d(tag, "onAPDisable return");
        } else {
            queryHotspot(new HotspotCallback() {
                @Override
                public void onResult(boolean isActive, int hostIp, String hotspotName) {
                    if (isActive) {
                        listener.onConnected(hostIp, hotspotName);
                    } else {
                        // Without a hotspot, the local IP and the connect_ethernet label go
                        // through the same port-map checks as other Ethernet events.
                        onHandleEthernet(SystemUtil.ipStringToInt(SystemUtil.getLocalIp()), context.getString(R.string.connect_ethernet));
                    }
                }
            });
        }

    }

    @Override
    public void release() {
        // Unregistering comes before super.release because the base release clears the context
        // that unregisterActions uses.
        receiver.unregisterActions(context);
        super.release();
    }

    private boolean isSlotWire() {
        // True only for the Ethernet port map, despite the name.
        return portType == PORT_TYPE_ETHERNET;
    }

    @Override
    public void onNetworkChanged() {
        Logger.d(tag, "onHostNetworkChange: " + OneNetConfig.getNetInterfaceType(context) + " ,ip: " + OneNetConfig.getHostIp(context));
        // A nonzero Wi-Fi address means host network changes are ignored.
        final int currentIp = SystemUtil.getWifiIpAddress();
        if (currentIp != 0) {
            return;
        }
        final int interfaceType = OneNetConfig.getNetInterfaceType(context);
        queryHotspot(new HotspotCallback() {
            @Override
            public void onResult(boolean isActive, int hostIp, String hotspotName) {
                // An active hotspot or a slot-wire interface leaves the state as it is, with no
                // callback.
                if (isActive || interfaceType == PinProducer.NET_TYPE_SLOT_WIRE) {
                    return;
                }
                // With a non-Ethernet port map nothing is reported here, unlike onHandleEthernet,
                // which reports state 2.
                if (isSlotWire()) {
                    int ip = SystemUtil.ipStringToInt(OneNetConfig.getHostIp(context));
                    if (ip == 0) {
                        listener.onStateChanged(1);
                    } else {
                        String ssid = interfaceType == OneNetConfig.NET_TYPE_WIFI ? OneNetConfig.getWifiSsid(context) :
                                context.getString(R.string.connect_ethernet);
                        listener.onConnected(ip, ssid);
                    }
                }
            }
        });
    }

    @Override
    public void onPortmapChanged() {
        // The mode is read before notifyPinChanged so the refresh it triggers sees the new value.
        portType = OneNetConfig.getPortMapMode(context);
        Logger.d(tag, "onPortMapChange: " + isSlotWire());
        notifyPinChanged();
    }

}
