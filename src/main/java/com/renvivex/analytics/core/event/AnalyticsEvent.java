/*
 * A timestamped analytics event that serializes to a flat JSON object. The object holds the event
 * code under "$code", the creation time under "$ts", the session id and an optional value. Each
 * entry of the params map is copied in as a top-level key. Subclasses extend toJson by adding
 * their own keys to the object built here.
 */
package com.renvivex.analytics.core.event;

import com.renvivex.util.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent implements Event {

    protected String code;
    /**
     * Wall-clock milliseconds taken when the event is constructed.
     */
    long timestamp;
    String value;
    Map<String, Object> params;
    String sessionId;

    public AnalyticsEvent(String code, Map<String, Object> params, String sessionId) {
        this.sessionId = sessionId;
        this.code = code;
        this.params = params;
        this.timestamp = System.currentTimeMillis();
    }

    public AnalyticsEvent(String code, String sessionId) {
        this.sessionId = sessionId;
        this.code = code;
        this.timestamp = System.currentTimeMillis();
    }

    public AnalyticsEvent(String code, String value, String sessionId) {
        this.sessionId = sessionId;
        this.code = code;
        this.timestamp = System.currentTimeMillis();
        this.value = value;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("$code", code);
            jsonObject.put("$ts", timestamp);
            jsonObject.put("session_id", sessionId);
            if (value != null) {
                jsonObject.put("value", value);
            }

            if (params != null && params.size() > 0) {
                for (String key : params.keySet()) {
                    // Params are written after the fixed keys, so a param named "$code", "$ts",
                    // "session_id" or "value" replaces that field.
                    jsonObject.put(key, params.get(key));
                }
            }

        } catch (JSONException e) {
            // A JSONException is logged, and the object filled so far is still returned.
            LogUtils.logError("Parse json object exception", e);
        }
        return jsonObject;
    }
}
