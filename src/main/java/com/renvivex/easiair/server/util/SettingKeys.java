/*
 * Defines the string keys for stored settings and three integer state values: 0, 1 and 2.
 */
package com.renvivex.easiair.server.util;

public class SettingKeys {
    /**
     * A public constructor allows instances, though every member is a static constant.
     */
    public SettingKeys() {
    }

    public static final String UUID_KEY = "uuid";
    public static final String AUTOMATIC_STARTING_KEY = "automatic_starting";
    public static final String PIN_SHOW_STATUS_KEY = "pin_show_status";
    public static final String PIN_REFRESH_FREQUENCY_KEY = "pin_refresh_frequency";
    public static final String MASTERING_MODE_KEY = "mastering_mode";
    public static final String ADVANCED_PIN_CODE_MODE_KEY = "advanced_pin_code_mode";
    public static final String PPT_GUIDE_PAGE_KEY = "ppt_guide_page";
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
}
