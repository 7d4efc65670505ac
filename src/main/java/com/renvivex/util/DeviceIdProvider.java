/*
 * Reads the device's ANDROID_ID setting and the app's own version code and name from the package
 * manager. A package lookup that fails becomes 0 for the code and an empty string for the name.
 */
package com.renvivex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class DeviceIdProvider {
    private DeviceIdProvider() {
        throw new IllegalStateException("Utility class");
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * Each call queries the package manager again; nothing is cached between the version code and
     * version name calls.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError("package info not found", e);
            return null;
        }
    }
}
