/*
 * The contract for an analytics event: its JSON form, as an object or as a string.
 */
package com.renvivex.analytics.core.event;

import org.json.JSONObject;

public interface Event {
    String toJsonString();

    JSONObject toJson();
}
