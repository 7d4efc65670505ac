/*
 * Static helpers that read facts about the app and device from the Context, the Build constants
 * and /proc/cpuinfo. Several return a fallback instead of throwing. getAppKey gives null when the
 * key is absent. getCpuName falls back to Build.HARDWARE when cpuinfo yields nothing. The carrier
 * and network helpers give empty strings when no service or connection exists. The helpers are
 * independent and need no set-up order.
 */
package com.renvivex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AppInfo {
    /**
     * AndroidManifest meta-data that holds the app key.
     */
    private static final String META_APP_KEY = "FRIDAY_APPKEY";

    /**
     * The throwing constructor stops instances even through reflection; callers use only the
     * static methods.
     */
    private AppInfo() {
        throw new IllegalStateException("Utility class");
    }

    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Gives null both when the manifest has no meta-data block and when the key is absent
            // or holds no string value.
            return info.metaData == null ? null : info.metaData.getString(META_APP_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logError("app key not found", e);
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static Map<String, String> getHardwareInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("device_model", Build.MODEL);
        info.put("os", "Android");
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("device_board", Build.BOARD);
        info.put("device_brand", Build.BRAND);
        // Build.TIME is the build time in milliseconds since the epoch, stored as a decimal
        // string.
        info.put("device_manutime", String.valueOf(Build.TIME));
        info.put("device_manuid", Build.ID);
        info.put("device_name", Build.DEVICE);
        return info;
    }

    /**
     * Offset of the default time zone from UTC, in hours.
     */
    public static int getTimeZoneOffset(Context context) {
        // The offset is taken at the current instant, so daylight saving is included. Integer
        // division truncates toward zero, so half-hour zones lose the half: +5:30 gives 5 and
        // -3:30 gives -3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (3600 * 1000);
    }

    /**
     * The "Hardware" line of /proc/cpuinfo, or Build.HARDWARE when there is none.
     */
    public static String getCpuName() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Hardware")) {
                    // Takes the text after the first colon and trims it. A line with no colon
                    // gives indexOf -1, so the whole line comes back trimmed.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (Exception e) {
            LogUtils.logError("read cpuinfo error", e);
        } finally {
            // Runs on the early return and on the error path alike; if opening failed the reader
            // is null, and close skips it.
            StreamUtils.close(reader);
        }
        // Reached when no line starts with Hardware or when reading the file failed.
        return Build.HARDWARE;
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Built from the current display metrics, e.g. "1080*1920"; the width and height follow
        // the display's current state.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static String[] getCountryAndLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return new String[]{locale.getCountry(), locale.getLanguage()};
    }

    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when the device has no telephony service.
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /**
     * The access type (e.g. "WIFI") and its subtype of the active network; empty when offline.
     */
    public static String[] getNetworkTypes(Context context) {
        String[] types = new String[]{"", ""};
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is known but not connected leaves both entries as empty strings.
        if (info != null && info.isConnected()) {
            types[0] = info.getTypeName();
            types[1] = info.getSubtypeName();
        }
        return types;
    }
}
