/*
 * Keeps session bookkeeping in one private SharedPreferences file behind a lazily created
 * singleton: an id, start and end times, and resume and pause times. Generic put and get wrappers
 * write through apply(), and the named accessors map to fixed keys. Absent longs read back as 0
 * and an absent id as null, which is how callers tell that a value was never set or was removed by
 * clearSession.
 */
package com.renvivex.util;

import android.content.Context;
import android.content.SharedPreferences;
import com.renvivex.analytics.core.AppContext;

public class SessionPrefs {
    static final String SESSION_START_TIME_KEY = "session_start_time";
    static final String SESSION_END_TIME_KEY = "session_end_time";
    static final String SESSION_ID_KEY = "session_id";

    private static final String GENERAL_PREF_NAME = "friday_general_pref";
    private static final String RESUME_TIME_KEY = "a_resume_time";
    private static final String PAUSE_TIME_KEY = "a_pause_time";

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile SessionPrefs instance;

    private SharedPreferences prefs;

    private SessionPrefs() {
        // AppContext.getContext() must be usable at the first getInstance call, because the
        // preferences handle is fetched only here.
        prefs = AppContext.getContext().getSharedPreferences(GENERAL_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SessionPrefs getInstance() {
        if (instance == null) {
            synchronized (SessionPrefs.class) {
                if (instance == null) {
                    instance = new SessionPrefs();
                }
            }
        }
        return instance;
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value, but a crash before the write may lose it.
        editor.apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public long getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setSessionId(String sessionId) {
        putString(SESSION_ID_KEY, sessionId);
    }

    public String getSessionId() {
        return getString(SESSION_ID_KEY, null);
    }

    public void setSessionStartTime(long time) {
        putLong(SESSION_START_TIME_KEY, time);
    }

    public long getSessionStartTime() {
        return getLong(SESSION_START_TIME_KEY, 0);
    }

    public void setSessionEndTime(long time) {
        putLong(SESSION_END_TIME_KEY, time);
    }

    public long getSessionEndTime() {
        return getLong(SESSION_END_TIME_KEY, 0);

    }

    public void setResumeTime(long time) {
        putLong(RESUME_TIME_KEY, time);
    }

    public long getResumeTime() {
        return getLong(RESUME_TIME_KEY, 0);
    }

    public void setPauseTime(long time) {
        putLong(PAUSE_TIME_KEY, time);
    }

    public long getPauseTime() {
        return getLong(PAUSE_TIME_KEY, 0);
    }

    /**
     * All five removals go through one editor and one apply, so readers see the session either
     * whole or fully cleared.
     */
    public void clearSession() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SESSION_START_TIME_KEY);
        editor.remove(SESSION_END_TIME_KEY);
        editor.remove(SESSION_ID_KEY);
        editor.remove(RESUME_TIME_KEY);
        editor.remove(PAUSE_TIME_KEY);
        editor.apply();
    }
}
