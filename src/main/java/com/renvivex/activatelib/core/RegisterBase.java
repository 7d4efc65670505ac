/*
 * Keeps a device-bound activation record. init must register the Application first, and then
 * loadConfig reads the app code, version code and trial days from resources. getStoreValue joins
 * appCode, versionCode, the MAC address and the OS name, AES-encrypts them and caches the result.
 * getRegisterInfo uses that value as a preference key, and decodeStoreValue turns the stored entry
 * into an ActivateResult. encodeStoreValue builds entries in the code|days|mac format that
 * decodeStoreValue accepts, with the same key, and encryption or decryption failures are logged
 * and surface as null.
 */
package com.renvivex.activatelib.core;

import android.app.Application;
import android.text.TextUtils;

import com.renvivex.activatelib.model.ActivateResult;
import com.renvivex.activatelib.res.ResIds;
import com.renvivex.activatelib.util.AesUtil;
import com.renvivex.activatelib.util.AppContext;
import com.renvivex.activatelib.util.DeviceInfo;
import com.renvivex.activatelib.util.PreferenceUtil;
import com.renvivex.log.Logger;

public class RegisterBase {

    protected static final String CIPHER_KEY = "YOUR_KEY";
    protected static final String CIPHER_IV = "YOUR_IV_";

    /**
     * Static, so the tag set by init is shared by every instance and used in log lines and in the
     * loadConfig error message.
     */
    protected static String tag = "Register";

    protected String appCode;
    protected String versionCode;
    protected int trialDays;
    protected static String extraInfo = "";

    /**
     * Throws if init has not set up AppContext, or if either code resource is empty; a non-numeric
     * trial days resource becomes 0 instead of failing.
     */
    protected void loadConfig() {
        Application ctx = AppContext.getApplication();
        if (ctx == null) {
            throw new NullPointerException(tag + " is not init,please call " + tag + ".init in your Application's onCreate method before call this method.");
        }

        appCode = ctx.getString(ResIds.register_app_code);
        versionCode = ctx.getString(ResIds.register_version_code);
        String trialDaysStr = ctx.getString(ResIds.register_trial_days);
        try {
            trialDays = Integer.parseInt(trialDaysStr);
        } catch (NumberFormatException e) {
            trialDays = 0;
        }

        if (TextUtils.isEmpty(this.appCode) || TextUtils.isEmpty(this.versionCode)) {
            throw new NullPointerException("appCode or versionCode is null.");
        }
    }

    protected static void init(Application app, String logTag) {
        tag = logTag;
        AppContext.init(app);
    }

    /**
     * Decrypts the store value and, when it has exactly four pipe-separated parts a|b|c|d, returns
     * S>a>E>b>E>c>W>d>O; otherwise returns null.
     */
    public String getEggs() {
        String result = null;
        String storeValue = getStoreValue();
        if (storeValue == null) {
            Logger.debug(tag, "getEggs is null");
            return result;
        }

        String afterDecrypt = localDecrypt(storeValue, CIPHER_KEY);
        if (afterDecrypt == null) {
            Logger.debug(tag, "getEggs is null");
            return result;
        }

        String[] valueSplit = afterDecrypt.split("\\|");
        if (valueSplit.length != 4) {
            Logger.debug(tag, "getEggs: eggs is not correct");
            return result;
        }

        result = "S>" + valueSplit[0] + ">E>" + valueSplit[1] + ">E>" + valueSplit[2] + ">W>" + valueSplit[3] + ">O";
        Logger.debug(tag, "getEggs:" + result);
        return result;
    }

    public ActivateResult getRegisterInfo() {
        ActivateResult ret = null;
        String storeValue = getStoreValue();
        if (storeValue == null) {
            return new ActivateResult("xx");
        }

        // The encrypted store value serves as the preference key. A missing entry gives null,
        // which decodeStoreValue with these flags turns into code yy.
        storeValue = PreferenceUtil.getString(storeValue, null);
        ret = decodeStoreValue(storeValue, false, true);
        return ret;
    }

    /**
     * Decision order: empty input gives yy unless both flags are true, in which case a trial
     * result carries code 04 and the trial days resource string. Any other input must decrypt,
     * have at least three parts and have a third part equal to the current MAC, or the result is
     * 00.
     */
    protected ActivateResult decodeStoreValue(String storeValue, boolean tryTrailIfValueIsNull, boolean trialable) {
        ActivateResult ret = null;
        if (storeValue == null || storeValue.isEmpty()) {
            if (!tryTrailIfValueIsNull) {
                ret = new ActivateResult("yy");
            } else {
                if (trialable) {
                    ret = new ActivateResult(-1, "04", AppContext.getApplication().getString(ResIds.register_trial_days));
                } else {
                    ret = new ActivateResult("yy");
                }
            }
        } else {
            String afterDecrypt = localDecrypt(storeValue, CIPHER_KEY);
            if (afterDecrypt == null) {
                Logger.error(tag, "decodeStoreValue afterDecrypt is null, the web server may be attacked");
                ret = new ActivateResult("00");
            } else {
                String[] valueSplit = afterDecrypt.split("\\|");
                if (valueSplit == null || valueSplit.length < 3) {
                    ret = new ActivateResult("00");
                } else {
                    String storeMacAddress = valueSplit[2];
                    String curMac = DeviceInfo.getMacAddress();
                    if (curMac == null || !curMac.equals(storeMacAddress)) {
                        Logger.error(tag, "decodeStoreValue storeMacAddress error, the web server may be attacked");
                        ret = new ActivateResult("00");
                    } else {
                        // The first two parts are the register code and expiry days written by
                        // encodeStoreValue, so ABC|30|M gives (-1, ABC, 30).
                        ret = new ActivateResult(-1, valueSplit[0], valueSplit[1]);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when the MAC is unavailable or encryption fails.
     */
    protected String encodeStoreValue(String registerCode, int expiryDays) {
        String mac = DeviceInfo.getMacAddress();
        if (mac == null) {
            return null;
        }

        String storeValue = registerCode + "|" + expiryDays + "|" + mac;
        storeValue = localEncrypt(storeValue, CIPHER_KEY);
        return storeValue;
    }

    /**
     * Set on the first getStoreValue call that encrypts successfully, and never cleared for this
     * instance.
     */
    private String cachedStoreValue;

    /**
     * appCode and versionCode must be loaded before the first call, because the result is cached
     * and later changes are not picked up. A null MAC returns null without caching, so the next
     * call retries.
     */
    protected String getStoreValue() {
        if (cachedStoreValue != null) {
            return cachedStoreValue;
        }

        String deviceCode = DeviceInfo.getMacAddress();
        if (deviceCode == null) return null;

        String os = "Android";
        String storeValue = appCode + "|" + versionCode + "|" + deviceCode + "|" + os;
        String storeValueEncrypt = localEncrypt(storeValue, CIPHER_KEY);
        cachedStoreValue = storeValueEncrypt;
        return storeValueEncrypt;
    }

    /**
     * Logs AesUtil errors, swallows them and returns null.
     */
    private String localEncrypt(String str, String key) {
        String encryptValue = null;
        try {
            encryptValue = AesUtil.encrypt(str, key);
        } catch (Exception e) {
            Logger.error(tag, "localEncrypt error", e);
        }
        return encryptValue;
    }

    /**
     * A null result here makes getEggs return null and decodeStoreValue return code 00.
     */
    private String localDecrypt(String str, String key) {
        String encryptValue = null;
        try {
            encryptValue = AesUtil.decrypt(str, key);
        } catch (Exception e) {
            Logger.error(tag, "localDecrypt error", e);
        }
        return encryptValue;
    }

}
