/*
 * Decides whether a resume continues the stored session or starts a new one, keeping session id,
 * start, end, resume and pause times in SessionPrefs and mirroring the id in memory. ReportAgent
 * calls resumeOrStart on activity resume and pause on activity pause. Each new session notifies
 * the listener twice: onSessionEnd before the new id is written, and onSessionStart after it.
 */
package com.renvivex.analytics.core;

import com.renvivex.analytics.SdkConfig;
import com.renvivex.util.HashUtil;
import com.renvivex.util.LogUtils;
import com.renvivex.util.SessionPrefs;

/**
 * A class that manages when to start a new session and ends the current session if one exists.
 */
public class SessionManager {

    private static volatile SessionManager instance;
    private String sessionId = null;
    private SessionListener listener;

    private SessionManager() {}

    /**
     * clear() nulls this field, so the next call builds a fresh manager with no listener and no
     * id.
     */
    static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }

        return instance;
    }

    public void startTracking() {
        // Always starts a new session whatever the timing, so the listener must be set first to
        // hear about it, as ReportAgent.start does.
        startNewSession();
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    String getSessionId() {
        return sessionId;
    }

    void setSessionIdInternal(String sessionId) {
        this.sessionId = sessionId;
    }

    public void clear() {
        sessionId = null;
        listener = null;
        instance = null;
    }

    /**
     * Resume current session or start a new one if the previous one is invalidated.
     *
     * @return if a new session started
     */
    boolean resumeOrStart() {
        boolean startNew;
        String existingSession;
        SessionPrefs sessionPrefs = SessionPrefs.getInstance();

        if (shouldStartNewSession()) {
            existingSession = startNewSession();
            startNew = true;
        } else {
            // The timing rules allow continuing, so the id stored in prefs is reused when it is
            // present.
            existingSession = sessionPrefs.getSessionId();
            // In case the session is being removed manually
            if (existingSession == null) {
                LogUtils.logInfo("Can't get old session.");
                existingSession = startNewSession();
                startNew = true;
            } else {
                LogUtils.logInfo("Extend current session: " + existingSession);
                startNew = false;
            }
        }

        // Put the existing session into memory
        setSessionIdInternal(existingSession);
        // A nonzero resume time is what lets the next pause be recorded, and a pause time of 0
        // marks the session as in the foreground.
        sessionPrefs.setResumeTime(System.currentTimeMillis());
        sessionPrefs.setPauseTime(0);
        return startNew;
    }

    void pause() {
        SessionPrefs sessionPrefs = SessionPrefs.getInstance();
        long resumeTime = sessionPrefs.getResumeTime();
        // Resume time is zeroed after each pause, so a second pause in a row is also ignored here.
        if (resumeTime == 0) {
            LogUtils.logError("onPause called before onResume");
            return;
        }

        long pauseTime = System.currentTimeMillis();
        sessionPrefs.setPauseTime(pauseTime);
        sessionPrefs.setResumeTime(0);
        // The last pause becomes the session end time that getDuration and onSessionEnd use.
        sessionPrefs.setSessionEndTime(pauseTime);
    }

    private boolean shouldStartNewSession() {
        SessionPrefs sessionPrefs = SessionPrefs.getInstance();
        long existingStartTime = sessionPrefs.getSessionStartTime();
        long pauseTime = sessionPrefs.getPauseTime();
        long currentTime = System.currentTimeMillis();
        long continueSessionMillis = SdkConfig.getContinueSessionMillis();
        // Both limits must be reached. With the default 30000, a session started at 0 and paused
        // at 100000 continues on a resume at 110000 (10000 < 30000), but a resume at 140000 starts
        // a new one (40000 and 140000 both ≥ 30000). A session started under 30 s ago is always
        // kept. A pause time of 0 makes the second test pass, leaving the start-time test to
        // decide.
        return (existingStartTime == 0 || (currentTime - existingStartTime) >= continueSessionMillis)
                && (currentTime - pauseTime) >= continueSessionMillis;
    }

    private String startNewSession() {
        if (listener != null) {
            // Notifying first lets the listener read the old session's id and times before they
            // are overwritten.
            listener.onSessionEnd();
        }

        String sessionId = generateSessionId();
        SessionPrefs sessionPrefs = SessionPrefs.getInstance();
        sessionPrefs.setSessionId(sessionId);
        sessionPrefs.setSessionStartTime(System.currentTimeMillis());
        // The end time is reset to 0 until the next pause, so getDuration is negative until then.
        sessionPrefs.setSessionEndTime(0);
        LogUtils.logInfo("Start new session: " + sessionId);
        setSessionIdInternal(sessionId);

        if (listener != null) {
            listener.onSessionStart();
        }
        return sessionId;
    }

    public long getDuration() {
        SessionPrefs sessionPrefs = SessionPrefs.getInstance();
        // Stored end minus stored start, for example 61000 − 1000 = 60000. The result is negative
        // when no pause has followed the start.
        return sessionPrefs.getSessionEndTime() - sessionPrefs.getSessionStartTime();
    }

    public String getCurrentSessionId() {
        SessionPrefs sessionPrefs = SessionPrefs.getInstance();
        return sessionPrefs.getSessionId();
    }

    private String generateSessionId() {
        String appKey = SdkConfig.getAppKey();
        String deviceId = SdkConfig.getDeviceId();
        long currentTime = System.currentTimeMillis();
        if (deviceId == null) {
            // SDK 必要参数
            LogUtils.logError("Appkey is null or empty, please check AndroidManifest.xml");
        }
        StringBuilder builder = new StringBuilder();
        // The id depends on app key, device id and the current millisecond; StringBuilder appends
        // a null app key or device id as the text "null".
        builder.append(appKey).append(deviceId).append(currentTime);
        return HashUtil.hash(builder.toString());
    }

    /**
     * 会话管理
     */
    public interface SessionListener {

        /**
         * 会话开始
         */
        void onSessionStart();

        /**
         * 会话结束
         */
        void onSessionEnd();
    }
}
