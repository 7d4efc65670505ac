/*
 * Turns three host broadcasts into callbacks on one listener supplied at construction: the
 * port-map-changed and fresh-status actions both lead to onPortmapChanged, and the network-changed
 * action leads to onNetworkChanged. The two register methods add separate filters to the same
 * receiver instance, so a caller may use either or both. unregisterActions then removes every
 * filter registered for this instance in one call.
 */
package com.renvivex.easiair.server.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvivex.log.Logger;

public class HostNetworkChangeReceiver extends BroadcastReceiver {
    
    private static final String PORTMAP_CHANGED_ACTION = "com.renvivex.intent.action.HOST_PORTMAP_CHANGED";
    private static final String NETWORK_CHANGED_ACTION = "com.renvivex.intent.action.HOST_NETWORK_CHANGED";
    private static final String FRESH_STATUS_ACTION = "com.renvivex.portsmap.FRESH_STATUS";
    private HostNetworkListener listener;

    public interface HostNetworkListener {
        void onPortmapChanged();
        void onNetworkChanged();
    }
    

    public HostNetworkChangeReceiver(HostNetworkListener listener) {
        this.listener = listener;
    }
    
    public void registerNetworkActions(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NETWORK_CHANGED_ACTION);
        intentFilter.addAction(PORTMAP_CHANGED_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public void registerFreshStatusAction(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FRESH_STATUS_ACTION);
        context.registerReceiver(this, intentFilter);
    }
    
    public void unregisterActions(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d("HostNetworkChangeReceiver", action);
        // A null listener from the constructor makes every broadcast a logged no-op.
        if (listener == null) {
            return;
        }
        // A fresh-status broadcast is handled exactly like a port-map change; any other action
        // falls through without a callback.
        if (PORTMAP_CHANGED_ACTION.equals(action)
                || FRESH_STATUS_ACTION.equals(action)) {
            listener.onPortmapChanged();
        } else if (NETWORK_CHANGED_ACTION.equals(action)) {
            listener.onNetworkChanged();
        }
    }
}
