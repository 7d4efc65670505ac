/*
 * Central singleton that turns SDK calls into events: tracked codes, activity visits, named page
 * visits, errors and session durations. Events go through EventQueue into FileEventCache, which is
 * also the source that ReportUploader sends from. As SessionListener it hears from SessionManager:
 * a new session makes the store flush, and the end of the old one queues an app duration event.
 * start must follow getInstance to begin session tracking and optional periodic reporting. release
 * tears all of this down and clears the singleton, so the next getInstance builds a fresh agent.
 */
package com.renvivex.analytics.core;

import android.content.Context;
import android.text.TextUtils;

import com.renvivex.analytics.ReportKeys;
import com.renvivex.analytics.SdkConfig;
import com.renvivex.analytics.core.event.AnalyticsEvent;
import com.renvivex.analytics.core.event.CrashEvent;
import com.renvivex.analytics.core.event.DurationEvent;
import com.renvivex.analytics.core.event.PageViewEvent;
import com.renvivex.analytics.core.storage.FileEventCache;
import com.renvivex.analytics.core.storage.ReportUploader;
import com.renvivex.util.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ReportAgent implements SessionManager.SessionListener {

    private static volatile ReportAgent instance;
    private EventQueue eventQueue;
    private SessionManager sessionManager;
    private PageViewEvent currentPageEvent;
    private FileEventCache eventStore;
    private ReportUploader reporter;
    private ScheduledExecutorService reportExecutor;
    private Future reportFuture;
    /**
     * Rises on each tracked resume and falls on each matched pause. Because only one activity page
     * is open at a time, it moves between 0 and 1, so every matched pause triggers a flush.
     */
    private int activityCount = 0;
    /**
     * Holds at most one open PageViewEvent per page name, between onPageStart and onPageStop.
     */
    private ConcurrentHashMap<String, PageViewEvent> pageEvents;

    private ReportAgent() {
        // The store is both the queue's consumer and the uploader's source, so queued events reach
        // the uploader through it.
        eventStore = new FileEventCache();
        eventQueue = new EventQueue(eventStore);
        reporter = new ReportUploader(eventStore);
        reporter.scheduleDelayed();
        pageEvents = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking on the volatile field makes concurrent first calls share one
     * instance.
     */
    public static ReportAgent getInstance() {
        if (instance == null) {
            synchronized (ReportAgent.class) {
                if (instance == null) {
                    instance = new ReportAgent();
                }
            }
        }
        return instance;
    }

    public void start() {
        getSessionManager().setListener(this);
        getSessionManager().startTracking();

        // The interval is 0 unless SdkConfig accepted a value above 30000. For example, 60000
        // flushes every 60 s, with the first flush 60 s after start; 0 means no timer.
        long intervalMillis = SdkConfig.getReportIntervalMillis();
        if (intervalMillis > 0) {
            reportExecutor = Executors.newSingleThreadScheduledExecutor();
            scheduleReport(reportExecutor, intervalMillis);
        }
    }

    private void scheduleReport(ScheduledExecutorService executor, final long intervalMillis) {
        reportFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LogUtils.logError("run report interval = " + intervalMillis);
                flushReports();
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    public void trackEvent(String code) {
        AnalyticsEvent tp = new AnalyticsEvent(code, getSessionManager().getSessionId());
        eventQueue.offer(tp);
    }

    public void trackEventWithValue(String code, String value) {
        AnalyticsEvent tp = new AnalyticsEvent(code, value, getSessionManager().getSessionId());
        eventQueue.offer(tp);
    }

    public void trackEventWithParams(String code, Map<String, Object> params) {
        AnalyticsEvent tp = new AnalyticsEvent(code, params, getSessionManager().getSessionId());
        eventQueue.offer(tp);
    }

    /**
     * The periodic flush is cancelled before the store, queue and uploader it depends on are
     * released. Afterwards this object's fields are null and instance is cleared, so callers must
     * obtain a new agent.
     */
    public void release() {
        if (reportFuture != null) {
            reportFuture.cancel(true);
            reportFuture = null;
        }
        if (reportExecutor != null) {
            reportExecutor.shutdown();
            reportExecutor = null;
        }
        if (eventStore != null) {
            eventStore.clearState();
            eventStore = null;
        }
        if (eventQueue != null) {
            eventQueue.shutdown();
            eventQueue = null;
        }
        // getSessionManager re-fetches the singleton when needed, so this branch always runs;
        // clear() also resets SessionManager's own singleton.
        if (getSessionManager() != null) {
            getSessionManager().clear();
            sessionManager = null;
        }
        if (reporter != null) {
            reporter.release();
            reporter = null;
        }
        if (pageEvents != null) {
            pageEvents.clear();
            pageEvents = null;
        }
        activityCount = 0;
        currentPageEvent = null;
        instance = null;
    }

    /**
     * A second resume without a pause is ignored, so the page opened first keeps its start time.
     */
    public void onActivityResume(Context context) {
        if (currentPageEvent != null) {
            LogUtils.logError("did you forget last onPause?");
            return;
        }

        // The session is resumed or replaced before its id is read, so the page event carries the
        // session that is current after this resume.
        getSessionManager().resumeOrStart();
        String className = context.getClass().getSimpleName();
        currentPageEvent = new PageViewEvent(className, getSessionManager().getSessionId());
        currentPageEvent.start();
        increaseActivityCount();
    }

    public void onActivityPause(Context context) {
        if (currentPageEvent == null) {
            LogUtils.logError("did you forget onResume?");
            return;
        }
        getSessionManager().pause();

        // The page closes only when the pausing activity's simple class name matches the open
        // page. Otherwise the page stays open and the count is unchanged.
        if (context.getClass().getSimpleName().equals(currentPageEvent.getPageName())) {
            currentPageEvent.stop();
            eventQueue.offer(currentPageEvent);
            currentPageEvent = null;
            decreaseActivityCount();
        } else {
            LogUtils.logError("no same activity?");
        }
    }

    /**
     * The open page is handed to the consumer synchronously rather than queued, but activityCount
     * is left as it is.
     */
    public void endSession() {
        getSessionManager().pause();
        if (currentPageEvent != null) {
            currentPageEvent.stop();
            eventQueue.dispatch(currentPageEvent);
        }
        currentPageEvent = null;
    }

    public void reportError(String type, String msg) {
        LogUtils.logError("onError|" + type + "|" + msg);
        CrashEvent crashEvent = new CrashEvent(type, msg, getSessionManager().getSessionId());
        // dispatch stores the error on the calling thread before returning, instead of waiting for
        // the worker.
        eventQueue.dispatch(crashEvent);
    }

    public void flushReports() {
        reporter.sendNow();
    }

    /**
     * A repeated start for the same name is ignored, so the duration is measured from the first
     * start.
     */
    public void onPageStart(String pageName) {
        PageViewEvent pageEvent = pageEvents.get(pageName);
        if (pageEvent != null) {
            LogUtils.logError("did you forget last onPageStop?");
            return;
        }

        pageEvent = new PageViewEvent(pageName, getSessionManager().getSessionId());
        pageEvent.start();
        pageEvents.put(pageName, pageEvent);
    }

    public void onPageStop(String pageName) {
        PageViewEvent pageEvent = pageEvents.get(pageName);
        if (pageEvent == null) {
            LogUtils.logError("did you forget onPageStart?");
            return;
        }
        pageEvent.stop();
        eventQueue.offer(pageEvent);
        pageEvents.remove(pageName);
    }

    /**
     * SessionManager calls this before it writes a new id, so the stored id and times still belong
     * to the old session. Duration is end minus start: a start at 1000 and a last pause at 61000
     * queue 60000. If there has been no pause since that start, the end time is still 0 and the
     * negative result is skipped. With no stored id, nothing is recorded.
     */
    @Override
    public void onSessionEnd() {
        long duration = getSessionManager().getDuration();
        String sessionId = getSessionManager().getCurrentSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            LogUtils.logError("last session null");
            return;
        }
        if (duration <= 0) {
            LogUtils.logError("last duration <= 0");
        } else {
            DurationEvent durationEvent = new DurationEvent(ReportKeys.EventNames.APP_DURATION, sessionId, duration);
            eventQueue.offer(durationEvent);
        }
    }

    @Override
    public void onSessionStart() {
        // Runs right after the new session id is stored.
        eventStore.flushEvents();
    }

    public String getSessionId() {
        return getSessionManager().getSessionId();
    }

    private void increaseActivityCount() {
        activityCount++;
    }

    private void decreaseActivityCount() {
        activityCount--;
        if (activityCount == 0) {
            onAllActivitiesStopped();
        }
    }

    private void onAllActivitiesStopped() {
        flushReports();
    }

    /**
     * Fetched lazily so that a SessionManager reset by release is replaced on the next use.
     */
    private SessionManager getSessionManager() {
        if (sessionManager == null) {
            sessionManager = SessionManager.getInstance();
        }
        return sessionManager;
    }
}
