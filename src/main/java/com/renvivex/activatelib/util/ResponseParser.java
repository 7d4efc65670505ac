/*
 * Turns a JSON reply text into an ApiResponse holding its statusCode, data and message, and logs
 * each result under one tag. A null reply or text that isn't a JSON object yields status -100 with
 * null data and message, which ApiResponse.hasErrorCode reports as false.
 */
package com.renvivex.activatelib.util;

import com.renvivex.activatelib.model.ApiResponse;
import com.renvivex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    private final static String TAG = "RegisterHelper";

    public static ApiResponse parse(String data, String tag) {
        return parseNetResponse(data, tag);
    }

    public static ApiResponse parseNetResponse(String data, String tag) {
        if (data == null) {
            Logger.warn(TAG, "parseNetResponse." + tag + "' response is null");
            // -100 marks a missing or unparsable response
            ApiResponse response = new ApiResponse(-100, null, null);
            Logger.debug(TAG, tag + ".response:" + response.toString());
            return response;
        }

        ApiResponse response;
        try {
            JSONObject json = new JSONObject(data);
            // A missing or non-numeric statusCode becomes 0, so the reply counts as neither
            // success nor -100.
            int statusCode = json.optInt("statusCode");
            // Missing keys give null rather than an empty string.
            String resultData = json.optString("data", null);
            String message = json.optString("message", null);
            response = new ApiResponse(statusCode, resultData, message);
        } catch (JSONException e) {
            Logger.warn(TAG, "fail to  parse " + tag + "' response " + data);
            response = new ApiResponse(-100, null, null);
        }

        Logger.debug(TAG, tag + ".response:" + response.toString());
        return response;
    }
}
