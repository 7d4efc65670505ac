/*
 * Holds the access point ssid and password, read once at construction from the settings content
 * provider through CommonUtils.getString; toString prints both.
 */
package com.renvivex.dongle.model;

import android.content.Context;

import com.renvivex.dongle.utils.CommonUtils;

public class WifiInfo {
    String mSsid;
    String mPassword;
    String mGateway;

    /**
     * With a null context both fields stay null. Otherwise, a key the provider does not return
     * becomes an empty string.
     */
    public WifiInfo(Context context) {
        if (context != null) {
            this.mSsid = CommonUtils.getString(context, "persist.sys.ap.ssid");
            this.mPassword = CommonUtils.getString(context, "persist.sys.ap.passwd");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mSsid: ").append(mSsid)
            .append(" mPassword: ").append(mPassword);
        return sb.toString();
    }
}
