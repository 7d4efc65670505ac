/*
 * An analytics event that adds a "duration" key to the base JSON. The duration is 0 unless it is
 * given to the constructor or set by a subclass.
 */
package com.renvivex.analytics.core.event;

import com.renvivex.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DurationEvent extends AnalyticsEvent {

    long duration;

    public DurationEvent(String code, String sessionId) {
        super(code, sessionId);
    }

    /**
     * The duration is written to the JSON as given; its unit is not checked here.
     */
    public DurationEvent(String code, String sessionId, long duration) {
        super(code, sessionId);
        this.duration = duration;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("duration", duration);
        } catch (JSONException e) {
            LogUtils.logError("Parse json object exception", e);
        }
        return jsonObject;
    }
}
