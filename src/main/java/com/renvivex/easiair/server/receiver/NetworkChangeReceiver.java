/*
 * Reduces connectivity-change broadcasts to two callbacks: enabled, with a network type, an
 * integer IP and a display name, or disabled. Only the CONNECTED and DISCONNECTED states act, and
 * every other state is logged and ignored. On CONNECTED the address is looked up by network type,
 * and a result of 0 is reported as disabled rather than enabled.
 */
package com.renvivex.easiair.server.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    private NetworkListener listener;

    public interface NetworkListener {
        void onNetworkEnabled(int networkType, int netIp, String netState);
        void onNetworkDisabled();
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Wi-Fi takes its IP from SystemUtil and its name from the NetworkInfo extra info. Any other
     * type counts as Ethernet when it already is Ethernet or when a local IP string exists. For
     * example, a mobile connection with a non-empty local IP is reported as TYPE_ETHERNET with the
     * connect_ethernet label.
     */
    private void handleConnected(NetworkInfo info) {
        int ip = 0;
        String name = "";
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            ip = SystemUtil.getWifiIpAddress();
            name = info.getExtraInfo();
        } else if (type == ConnectivityManager.TYPE_ETHERNET ||
                !TextUtils.isEmpty(SystemUtil.getLocalIp())) {
            type = ConnectivityManager.TYPE_ETHERNET;
            ip = SystemUtil.ipStringToInt(SystemUtil.getLocalIp());
            name = AppContext.getContext().getString(R.string.connect_ethernet);
        }

        Logger.d(TAG, "ip: " + ip + ", extraInfo: " + name);
        // ip stays 0 when neither branch matched or the lookup found no address, so a connection
        // without a usable address is handled as a disconnect.
        if (ip == 0) {
            handleDisabled();
        } else {
            handleEnabled(type, ip, name);
        }
    }
    
    private void handleDisabled() {
        if (listener != null) {
            Logger.d(TAG, "onNetworkDisable");
            listener.onNetworkDisabled();
        }
    }

    private void handleEnabled(int networkType, int ip, String name) {
        if (listener != null) {
            Logger.d(TAG, "onNetworkEnable");
            listener.onNetworkEnabled(networkType, ip, name);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                handleStateChange(info);
            }
        }
    }

    private void handleStateChange(NetworkInfo info) {
        Logger.d(TAG, "updateNetworkState: " + "networkStatus: " + info.getState()
                + ", networkType: " + info.getType());
        if (NetworkInfo.State.CONNECTED == info.getState()) {
            handleConnected(info);
        } else if (NetworkInfo.State.DISCONNECTED == info.getState()) {
            handleDisabled();
        }
    }
}
