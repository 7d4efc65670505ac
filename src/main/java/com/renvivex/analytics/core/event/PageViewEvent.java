/*
 * A "page_view" duration event for one page. It takes a start time in start(), and stop() stores
 * the time elapsed since then as the duration. The JSON adds the page name under "name".
 */
package com.renvivex.analytics.core.event;

import com.renvivex.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PageViewEvent extends DurationEvent {

    String pageName;
    long startTime;

    public PageViewEvent(String pageName, String sessionId) {
        super("page_view", sessionId);
        this.pageName = pageName;
    }

    public void start() {
        // start() has to run before stop(). With startTime still 0, stop() would record the full
        // current epoch milliseconds as the duration.
        this.startTime = System.currentTimeMillis();
    }

    public void stop() {
        // Example: start at 1000 ms and stop at 4500 ms store a duration of 3500.
        this.duration = System.currentTimeMillis() - startTime;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("name", pageName);
        } catch (JSONException e) {
            LogUtils.logError("Parse json object exception", e);
        }
        return jsonObject;
    }

    public String getPageName() {
        return pageName;
    }

    public long getStartTime() {
        return startTime;
    }
}
