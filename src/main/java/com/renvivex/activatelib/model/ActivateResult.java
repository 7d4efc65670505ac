/*
 * Holds one activation reply: an integer code, an auth string and a day count parsed from text,
 * plus named constant values for codes and auth strings. Callers read the fields through getters,
 * some of which are aliases of each other, and may count days down or clear the auth string in
 * place.
 */
package com.renvivex.activatelib.model;

public class ActivateResult {

    public static final int STATUS_READY = 0;
    public static final int STATUS_ACTIVATED = 0x21;
    public static final int STATUS_EXPIRED = 0x22;
    public static final int STATUS_PENDING = 0x23;
    public static final int STATUS_FAILED = 0x24;
    public static final int STATUS_REVOKED = 0x25;
    public static final int STATUS_LOCKED = 0x26;
    public static final int STATUS_UNKNOWN = 0x27;
    public static final int STATUS_TIMEOUT = 0x28;

    public static final int CODE_TYPE_A = 0x70;
    public static final int CODE_TYPE_B = 0x71;
    public static final int CODE_TYPE_C = 0x72;
    public static final int CODE_TYPE_D = 0x80;
    public static final String AUTH_PREFIX_XX = "xx";
    public static final String AUTH_PREFIX_YY = "yy";
    public static final String AUTH_CLEARED = "00";
    public static final String AUTH_TYPE_01 = "01";
    public static final String AUTH_TYPE_04 = "04";

    private int code;
    private String auth;
    private int days;

    /**
     * Only auth is set here, so code and days keep their default of 0.
     */
    public ActivateResult(String auth) {
        this.auth = auth;
    }

    /**
     * A null or non-numeric days string gives 0; for example "30" becomes 30, while "" or "abc"
     * becomes 0.
     */
    public ActivateResult(int code, String auth, String days) {
        this.code = code;
        this.auth = auth;
        try {
            this.days = Integer.parseInt(days);
        } catch (NumberFormatException e) {
            this.days = 0;
        }

    }

    public String getAuth() {
        return auth;
    }

    /**
     * Returns the same field as getAuth.
     */
    public String getStateCode() {
        return auth;
    }

    public int getDays() {
        return days;
    }

    /**
     * Stops at zero, so this method never takes days below 0; a negative parsed value such as "-3"
     * is left unchanged.
     */
    public void decrementDays() {
        if (days > 0)
            days--;
    }

    public void resetAuth() {
        auth = AUTH_CLEARED;
    }

    public int getCode() {
        return code;
    }

    /**
     * Alias of getCode.
     */
    public int getErrorCode() {
        return code;
    }

    @Override
    public String toString() {
        return "[code:" + code + ",auth:" + auth + ",days:" + days + "]";
    }
}
