/*
 * Picks one PinProducer at construction and forwards every network and access-point event to it. A
 * machine that is not a OneNet machine gets BasicPinProducer. A OneNet machine picks by board:
 * isHisiV510 or isHisiV551 boards get WifiPinProducer, isRk3399 or isRk3288 boards get
 * EthernetPinProducer, and any other board gets BasicPinProducer.
 */
package com.renvivex.easiair.server.pin;

import android.content.Context;

import com.renvivex.log.Logger;
import com.renvivex.easiair.server.util.BoardTypeUtils;
import com.renvivex.easiair.server.util.OneNetConfig;

public class PinCodeHelper {
    private static final String TAG = "PINCodeHelper";

    private Context context;

    private PinListener listener;

    private PinProducer producer;

    public PinCodeHelper(Context context, PinListener listener) {
        this.context = context;
        this.listener = listener;
        if (OneNetConfig.isOneNetMachine(context)) {
            initProducer();
        } else {
            producer = new BasicPinProducer(this.context, this.listener);
        }
    }

    private void initProducer() {
        if (BoardTypeUtils.isHisiV510() || BoardTypeUtils.isHisiV551()) {
            producer = new WifiPinProducer(context, listener);
        } else if (BoardTypeUtils.isRk3399() || BoardTypeUtils.isRk3288()) {
            producer = new EthernetPinProducer(context, listener);
        } else {
            producer = new BasicPinProducer(context, listener);
        }
    }

    public void onNetworkInit(int ip, String ssid, int netType) {
        Logger.d(TAG, "onNetworkInit: ip: " + ip + " ,ssid: " + ssid);
        producer.onNetworkInit(ip, ssid, netType);
    }

    public void onAndroidNetworkEnable(int netType, String ssid, final int ip) {
        Logger.d(TAG, "onAndroidNetworkEnable: ip: " + ip + " ,ssid: " + ssid);
        producer.onAndroidNetworkEnable(netType, ssid, ip);
    }

    public void onAndroidNetworkDisable() {
        Logger.d(TAG, "onAndroidNetworkDisable");
        producer.onAndroidNetworkDisable();
    }

    public void onAPEnable() {
        Logger.d(TAG, "onAPEnable");
        producer.onAPEnable();
    }

    public void onAPDisable() {
        Logger.d(TAG, "onAPDisable");
        producer.onAPDisable();
    }

    /**
     * The producer is released first; its OneNet subclasses unregister their receivers there. Then
     * this helper's context reference is dropped.
     */
    public void release() {
        producer.release();
        context = null;
    }

}
