/*
 * Activates the app against a license server and stores the outcome locally. init picks the server
 * base address and must run before any request. doRegister calls resolveStatus, which calls
 * requestActivation to send a signed form post whose keys are sorted. resolveStatus then checks
 * the signature carried in the reply and maps it to an ActivateResult, which saveStatus stores.
 * State inherited from RegisterBase (tag, appCode, versionCode, trialDays, extraInfo) is shared by
 * every step.
 */
package com.renvivex.activatelib.core;

import android.app.Application;

import com.renvivex.activatelib.model.ActivateResult;
import com.renvivex.activatelib.model.ApiResponse;
import com.renvivex.activatelib.util.CryptoUtil;
import com.renvivex.activatelib.util.DeviceInfo;
import com.renvivex.activatelib.util.PreferenceUtil;
import com.renvivex.activatelib.util.ResponseParser;
import com.renvivex.log.Logger;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 注册管理类
 */
public class LicenseManager extends RegisterBase {

    /**
     * Lazily created by getInstance; the constructor loads the base configuration through
     * loadConfig.
     */
    private static LicenseManager instance;

    private LicenseManager() {
        loadConfig();
    }

    /**
     * Runs the base initialisation under the given tag, then sets extraInfo, the static base
     * address that each request appends its path to; domestic selects the first server, otherwise
     * the second.
     */
    public static void init(Application ctx, boolean domestic) {
        init(ctx, "LicenseRegisterManager");
        if (domestic) {
            extraInfo = "https://license-cn.example/api/v1/license/outer";
        } else {
            extraInfo = "https://license-overseas.example/api/v1/license/outer";
        }
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner one stops two racing threads from both constructing it.
     */
    public static LicenseManager getInstance() {
      if (instance == null) {
        synchronized (LicenseManager.class) {
          if (instance == null) {
            instance = new LicenseManager();
          }
        }
      }

      return instance;
    }

    /**
     * 打包请求参数并向服务端发起激活请求
     *
     * @return 服务端响应
     */
    private ApiResponse requestActivation() {
        // Without a MAC address no request is sent, and a local response with code -100 is
        // returned instead.
        String macAddress = DeviceInfo.getMacAddress();
        if (macAddress == null) {
            Logger.debug(tag, "register.macAddress is null");
            return new ApiResponse(-100, null, null);
        } else {
            String url = extraInfo + "/activate";
            // A TreeMap keeps keys sorted, so signParams walks them in a fixed alphabetical order:
            // mac, softcode, timestamp, version.
            Map<String, String> paramMap = new TreeMap<>();
            paramMap.put("softcode", appCode);
            paramMap.put("version", versionCode);
            paramMap.put("mac", macAddress);
            paramMap.put("timestamp", System.currentTimeMillis() + "");
            // Must run after every parameter is put and before the post, since the signature
            // covers exactly the entries present at that moment.
            signParams(paramMap);
            String strState = HttpManager.getInstance().post(url, paramMap,
                    "application/x-www-form-urlencoded; charset=UTF-8");
            ApiResponse apiResponse = ResponseParser.parse(strState, "register");
            return apiResponse;
        }
    }

    /**
     * 请求参数签名
     *
     * @param params {@link Map<String, String>}
     */
    private void signParams(Map<String, String> params) {
        // Builds key=value pairs joined by '&' in the map's iteration order, e.g. {a="x y", b="1"}
        // gives a=x+y&b=1.
        StringBuffer stringBuffer = new StringBuffer();
        int count = 0;
        for (String key : params.keySet()) {
            // Null values become empty strings; decoding and then re-encoding normalises values
            // that arrive already encoded, so both forms produce the same signed text.
            String value = params.get(key) == null ? "" : params.get(key).toString().trim();
            value = URLDecoder.decode(value);
            value = URLEncoder.encode(value);
            if (count > 0) {
                stringBuffer.append("&");
            }
            stringBuffer.append(key).append("=").append(value);
            count++;
        }
        // The sign entry is added only after the loop, so it is never part of its own signed text.
        String sign = CryptoUtil.sign(stringBuffer.toString().trim().getBytes(),
                "SIGN_KEY_PLACEHOLDER".getBytes());
        params.put("sign", sign);
    }

    /**
     * 对响应结果进行解析
     *
     * @return 激活返回结果
     */
    private ActivateResult resolveStatus() {
        // A successful reply whose data passes the signature check gives 128 with state "01", and
        // one that fails it gives 112 with "00". A successful reply with data of three characters
        // or fewer gives 114. A failed reply gives 39 when it has an error code, or 0 otherwise.
        // Every case carries trialDays as text.
        ApiResponse apiResponse = requestActivation();
        Logger.debug(tag, "onRegister.response:" + apiResponse.toString());
        ActivateResult registerStatus;
        if (apiResponse.isSuccess()) {
            String responseData = apiResponse.getData();
            if (responseData != null && responseData.length() > 3) {//签名校验
                // The last three characters are signed with the shared key and must equal
                // everything before them; for data of length 10 the compared prefix is characters
                // 0..6 and the signed part is 7..9.
                int len = responseData.length();
                String status = responseData.substring(0, len - 3);
                String sign = CryptoUtil.sign(responseData.substring(len - 3, len).getBytes(),
                        "SIGN_KEY_PLACEHOLDER".getBytes());
                registerStatus = status.equals(sign)
                        ? new ActivateResult(128, "01", "" + trialDays)
                        : new ActivateResult(112, "00", "" + trialDays);
            } else {
                registerStatus = new ActivateResult(114, "00", "" + trialDays);
            }
        } else {
            registerStatus = apiResponse.hasErrorCode()
                    ? new ActivateResult(39, "00", "" + trialDays)
                    : new ActivateResult(0, "00", "" + trialDays);
        }
        return registerStatus;
    }

    /**
     * 激活并返回激活结果
     *
     * @return 激活结果
     */
    public ActivateResult doRegister() {
        // Every outcome, failures included, is saved before it is returned.
        ActivateResult registerStatus = resolveStatus();
        Logger.debug(tag, "doRegister.registerStatus:" + registerStatus.toString());
        saveStatus(registerStatus);
        return registerStatus;
    }

    /**
     * 存储结果
     *
     * @param registerStatus 注册结果
     */
    private void saveStatus(ActivateResult registerStatus) {
        // Results with no state code are not stored; others are encoded with their day count under
        // the key returned by getStoreValue.
        if (registerStatus.getStateCode() != null) {
            PreferenceUtil.put(getStoreValue(),
                    (Object) encodeStoreValue(registerStatus.getStateCode(), registerStatus.getDays()));
        }
    }
}
