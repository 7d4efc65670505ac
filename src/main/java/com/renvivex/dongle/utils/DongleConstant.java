/*
 * Shared constants for the dongle library. They cover the content URI that CommonUtils.getString
 * queries, a USB vendor and product id pair, two path strings, and grouped int codes for LED
 * states and errors. The private constructor keeps the class from being instantiated.
 */
package com.renvivex.dongle.utils;

import android.net.Uri;

public class DongleConstant {

    private DongleConstant(){

    }

    /**
     * Every CommonUtils.getString call queries this one URI and selects the setting by putting its
     * key in the projection.
     */
    public static final Uri COOMMON_URI = Uri.parse("content://com.renvivex.osservice.provider.VCommonContentProvider/key");

    public static final int UWST_VENDOR_ID = 0x1FF7;
    public static final int UWST_PRODUCT_ID_SM04 = 0xF1B;

    public static final String FIRMWARE_UPDATE_SCRIPT_FILE = "/cvte/uwst/updater/script";
    public static final String FIRMWARE_CHECKSUM_FILE = "/cvte/uwst/updater/checksum";

    public static class DeviceStatus{
        public static final int LED_STATUS_WPS_SET_OK = 1;
        public static final int LED_STATUS_PC_APP_NOT_RUN = 2;
        public static final int LED_STATUS_OFF = 3;
        public static final int LED_STATUS_TEST_MODE = 4;
        public static final int LED_STATUS_MAX = 5;
        public static final int LED_STATUS_USER_DEFINE = 6;
    }

    /**
     * Separate from Dongle's STATUS_ values, although STATUS_PREPARED and OPEN_DEVICE_FAILED share
     * the number 1.
     */
    public static class ErrorCode {
        public static final int OPEN_DEVICE_FAILED = 0x00000001;
        public static final int CONNECT_DEVICE_FAILED = 0x00000002;
    }
}
