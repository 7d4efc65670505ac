/*
 * An analytics event with the fixed code "crash". It carries the crash text as the value and adds
 * a "name" key to the JSON.
 */
package com.renvivex.analytics.core.event;

import com.renvivex.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashEvent extends AnalyticsEvent {

    String name;

    public CrashEvent(String name, String value, String sessionId) {
        super("crash", value, sessionId);
        this.name = name;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            // Written after the base fields, so it would replace any base key called "name".
            jsonObject.put("name", name);
        } catch (JSONException e) {
            LogUtils.logError("Parse json object exception", e);
        }
        return jsonObject;
    }
}
