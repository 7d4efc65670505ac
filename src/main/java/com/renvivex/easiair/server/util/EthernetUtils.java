/*
 * Reads a string setting from a system content provider to decide whether the eth0 Ethernet slot
 * is enabled. A one-column query returns the string, which is then mapped to a boolean with a
 * default for missing values.
 */
package com.renvivex.easiair.server.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class EthernetUtils {
    private static final String TAG = "EthernetUtils";
    private static final Uri KEY_URI = Uri.parse("content://com.renvivex.osservice.provider.VCommonContentProvider/key");

    private static final String TRUE_VALUE = "true";

    private static final String SLOT_ETH0_KEY = "slot_eth0";

    /**
     * The key is passed as the projection, and the first column of the first row is the value. Any
     * exception, a null cursor or an empty result yields "".
     */
    private static String querySettingString(ContentResolver cr, String key) {
        Cursor cursor = null;
        String value = "";
        try {
            cursor = cr.query(KEY_URI, new String[]{key}, null, null, null);
            value = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        } catch (Exception e) {
            Log.e(TAG, "Preferences#getString error, maybe URI is wrong.", e);
            value = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    private static String getSettingString(Context context, String key) {
        return querySettingString(context.getContentResolver(), key);
    }

    /**
     * Only the exact, case-sensitive "true" maps to true, so "TRUE" or "1" give false. Only an
     * empty value falls back to defaultValue.
     */
    private static boolean getSettingBoolean(Context context, String key, boolean defaultValue) {
        String stringValue = getSettingString(context, key);
        if (!TextUtils.isEmpty(stringValue)) {
            return TRUE_VALUE.equals(stringValue);
        }
        return defaultValue;
    }

    /**
     * Returns false when the provider has no value or cannot be queried.
     */
    public static boolean isEthernetSlotEnabled(Context context) {
        return getSettingBoolean(context, SLOT_ETH0_KEY, false);
    }
}
