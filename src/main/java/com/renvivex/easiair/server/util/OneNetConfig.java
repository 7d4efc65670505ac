/*
 * Reads network settings for the one-net device from three backends behind the ConfigSource
 * interface: Settings.Global, a content provider, and system properties read through reflection.
 * Most getters use Settings.Global and return an empty string, false or a stated default when a
 * key is absent. The port map mode and the one-net flag pick their backend from the board IC
 * property, so 3399 and 3288 boards use Settings.Global and other boards use the provider or a
 * system property. getHostIp and getNetInterfaceType first consult the interface system property,
 * so a setting of eth0 overrides the stored net type.
 */
package com.renvivex.easiair.server.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.renvivex.log.Logger;

public class OneNetConfig {

    /**
     * Values read back from KEY_PORT_MAP_MODE; both backends fall back to PORT_MAP_MODE_TWO.
     */
    public static final int PORT_MAP_MODE_NONE = 0;
    public static final int PORT_MAP_MODE_ONE = 1;
    public static final int PORT_MAP_MODE_TWO = 2;
    public static final int PORT_MAP_MODE_THREE = 3;

    /**
     * Values stored under KEY_NET_TYPE, plus NET_TYPE_ETHERNET, which getNetInterfaceType returns
     * when the interface property is eth0.
     */
    public static final int NET_TYPE_WIFI = 0;
    public static final int NET_TYPE_AP = 1;
    public static final int NET_TYPE_ETHERNET = 2;

    private static final String TAG = "OneNetConfigUtils";

    private static final String PROP_ONEWIRE_TYPE = "persist.sys.onewirenet.type";
    private static final String PROP_NETWORK_INTERFACE = "persist.renvivex.network.interface";
    private static final String PROP_BOARD_IC = "ro.cvte.ic";
    private static final String KEY_DEVICE_IP = "HOST_DEVICE_IP";
    private static final String KEY_ONE_NET_IP = "HOST_ONE_NET_IP";
    private static final String KEY_WIFI_SSID = "HOST_DEVICE_WIFI_SSID";
    private static final String KEY_WIFI_PSW = "HOST_DEVICE_WIFI_PSW";
    private static final String KEY_AP_SSID = "HOST_DEVICE_AP_SSID";
    private static final String KEY_AP_PSW = "HOST_DEVICE_AP_PSW";
    private static final String KEY_AP_ENABLE = "HOST_DEVICE_AP_ENABLE";
    private static final String KEY_NET_TYPE = "HOST_DEVICE_NET_TYPE";
    private static final String KEY_IS_ONE_NET_MACHINE = "IS_ONE_NET_MACHINE";
    private static final String KEY_AP_BAND = "HOST_AP_BAND";//ap工作频率
    private static final String KEY_AP_GATEWAY = "HOST_AP_GATEWAY";//ap网关地址
    private static final String KEY_PORT_MAP_MODE = "KEY_PORT_MAP_MODE";//端口映射类型
    private static final String KEY_RELEASE_VERSION = "RELEASE_VERSION";
    private static final String KEY_ONE_NET_MACHINE = "IS_ONE_NET_MACHINE";

    /**
     * The field names do not match the classes: propertiesSource reads the content provider
     * (PreferenceConfig), and systemPropertiesSource reads system properties (PropertiesConfig).
     */
    private static ConfigSource settingsSource = new SettingsConfig();
    private static ConfigSource propertiesSource = new PreferenceConfig();
    private static ConfigSource systemPropertiesSource = new PropertiesConfig();


    /**
     * Both branches default to PORT_MAP_MODE_TWO, so a key missing from either backend yields 2.
     */
    public static int getPortMapMode(Context context) {
        int mode;
        if (isRockchipBoard()) {
            mode = settingsSource.getInt(context, KEY_PORT_MAP_MODE, PORT_MAP_MODE_TWO);
        } else {
            mode = propertiesSource.getInt(context, KEY_PORT_MAP_MODE, PORT_MAP_MODE_TWO);
        }
        return mode;
    }

    public static String getDeviceIp(Context context) {
        return settingsSource.getString(context, KEY_DEVICE_IP, "");
    }

    /**
     * With the interface property at eth0 this returns HOST_ONE_NET_IP; otherwise it falls back to
     * HOST_DEVICE_IP. Either key may be absent, which gives "".
     */
    public static String getHostIp(Context context) {
        if (getNetInterfaceType(context) == NET_TYPE_ETHERNET) {
            return settingsSource.getString(context, KEY_ONE_NET_IP, "");
        } else {
            return getDeviceIp(context);
        }
    }

    public static String getWifiSsid(Context context) {
        return settingsSource.getString(context, KEY_WIFI_SSID, "");
    }

    public static String getWifiPassword(Context context) {
        return settingsSource.getString(context, KEY_WIFI_PSW, "");
    }

    public static String getApSsid(Context context) {
        return settingsSource.getString(context, KEY_AP_SSID, "");
    }

    public static String getApPassword(Context context) {
        return settingsSource.getString(context, KEY_AP_PSW, "");
    }


    public static boolean isApEnabled(Context context) {
        return settingsSource.getBoolean(context, KEY_AP_ENABLE, false);
    }

    public static int getNetType(Context context) {
        return settingsSource.getInt(context, KEY_NET_TYPE, NET_TYPE_WIFI);
    }

    /**
     * A property of "eth0" yields 2 (ethernet) whatever is stored. Any other value, including an
     * unset property, defers to HOST_DEVICE_NET_TYPE, which defaults to 0 (wifi). For example,
     * property "eth1" with net type 1 stored returns 1.
     */
    public static int getNetInterfaceType(Context context) {
        String type = systemPropertiesSource.getString(context, PROP_NETWORK_INTERFACE, "");
        Logger.error(TAG, "getNetType: " + type);
        if ("eth0".equals(type)) {
            return NET_TYPE_ETHERNET;
        } else {
            return getNetType(context);
        }
    }

    /**
     * On 3399 and 3288 boards the flag comes from Settings.Global, where only the stored int 1
     * counts as true. Elsewhere it is true only when the one-wire property is exactly "yes".
     */
    public static boolean isOneNetMachine(Context context) {
        if (isRockchipBoard()) {
            return settingsSource.getBoolean(context, KEY_IS_ONE_NET_MACHINE, false);
        } else {
            return isOneWireNetEnabled();
        }
    }

    public static String getApBand(Context context) {
        return settingsSource.getString(context, KEY_AP_BAND, "");
    }

    public static String getApGateway(Context context) {
        return settingsSource.getString(context, KEY_AP_GATEWAY, "");
    }

    /**
     * PropertiesConfig never uses its Context, so null is passed here and in isRockchipBoard.
     */
    private static boolean isOneWireNetEnabled() {
        String isOneWire = systemPropertiesSource.getString(null, PROP_ONEWIRE_TYPE, "no");
        return "yes".equals(isOneWire);
    }

    /**
     * The property must be exactly "3399" or "3288"; an unset property reads as "" and counts as a
     * different board.
     */
    private static boolean isRockchipBoard() {
        String type = systemPropertiesSource.getString(null, PROP_BOARD_IC, "");
        return "3399".equals(type) || "3288".equals(type);
    }

    private interface ConfigSource {

        String getString(Context context, String key, String defaultValue);

        int getInt(Context context, String key, int defaultValue);

        boolean getBoolean(Context context, String key, boolean defaultValue);

    }

    private static final class SettingsConfig implements ConfigSource {

        @Override
        public String getString(Context context, String key, String defaultValue) {
            // An absent key yields the defaultValue that callers pass.
            String value = Settings.Global.getString(context.getContentResolver(), key);
            return value != null ? value : defaultValue;
        }

        /**
         * Settings.Global.getInt returns defaultValue when the key is missing or does not hold an
         * integer.
         */
        @Override
        public int getInt(Context context, String key, int defaultValue) {
            return Settings.Global.getInt(context.getContentResolver(), key, defaultValue);
        }

        /**
         * Booleans are stored as ints. The default is written as 1 or 0 before the lookup, and
         * only a stored 1 reads as true, so a stored 2 gives false.
         */
        @Override
        public boolean getBoolean(Context context, String key, boolean defaultValue) {
            int value = Settings.Global.getInt(context.getContentResolver(), key, defaultValue ? 1 : 0);
            return value == 1;
        }
    }

    /**
     * Reads android.os.SystemProperties through reflection; it ignores the Context argument, so
     * callers may pass null.
     */
    private static final class PropertiesConfig implements ConfigSource {
        private static final String TAG = "PropertiesConfig";

        @Override
        public String getString(Context context, String key, String defaultValue) {
            String result = defaultValue;
            try {
                Class<?> props = Class.forName("android.os.SystemProperties");
                // The null check is skipped because get is static, and props is passed only as the
                // receiver argument. Any reflective failure is logged and the method returns
                // defaultValue.
                result = (String) props.getMethod("get", String.class, String.class).invoke(props, key, defaultValue);
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            }
            return result;

        }

        @Override
        public int getInt(Context context, String key, int defaultValue) {
            // The default is passed down as text, so an unset property parses back to the same
            // int. A non-numeric value such as "abc" is logged, and defaultValue is returned.
            String value = getString(context, key, String.valueOf(defaultValue));
            int result = defaultValue;
            if (!TextUtils.isEmpty(value)) {
                try {
                    result = Integer.parseInt(value);
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
            return result;
        }

        @Override
        public boolean getBoolean(Context context, String key, boolean defaultValue) {
            String value = getString(context, key, String.valueOf(defaultValue));
            if (!TextUtils.isEmpty(value)) {
                // "true", "1" and "yes" give true; any other non-empty value, such as "on", gives
                // false.
                return "true".equals(value) || "1".equals(value) || "yes".equals(value);
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Reads one value from a content provider. The key is sent as the single projection column,
     * and the answer is column 0 of the first row.
     */
    private static final class PreferenceConfig implements ConfigSource {
        private static final String TAG = "PreferenceConfig";
        private static final Uri PROVIDER_URI = Uri.parse("content://com.renvivex.osservice.provider.VCommonContentProvider/key");

        @Override
        public String getString(Context context, String key, String defaultValue) {
            String result = defaultValue;
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(PROVIDER_URI, new String[]{key}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                } else {
                    // No cursor or no row yields "", not defaultValue. getInt and getBoolean then
                    // see an empty string and fall back to their own defaults. If the query
                    // throws, the method keeps defaultValue.
                    result = "";
                }
            } catch (Exception e) {
                Logger.error(TAG, "Preferences#getString error, maybe URI is wrong.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        @Override
        public int getInt(Context context, String key, int defaultValue) {
            String value = getString(context, key, String.valueOf(defaultValue));
            int result = defaultValue;
            if (!TextUtils.isEmpty(value)) {
                try {
                    result = Integer.parseInt(value);
                } catch (Exception e) {
                    Logger.error(TAG, "Exception", e);
                }
            }
            return result;
        }

        @Override
        public boolean getBoolean(Context context, String key, boolean defaultValue) {
            String value = getString(context, key, String.valueOf(defaultValue));
            if (!TextUtils.isEmpty(value)) {
                // Only the exact text "true" counts. A stored "1" reads as false here, but
                // PropertiesConfig would read it as true.
                return "true".equals(value);
            } else {
                return defaultValue;
            }
        }

    }
}
