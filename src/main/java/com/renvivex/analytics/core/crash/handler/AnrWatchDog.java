/*
 * Watches the ANR trace directory for files closed after writing and turns an ANR of the current
 * process into an error report. When a trace file shows up, its header is parsed and checked
 * against this process's pid. ANRs less than ten seconds apart are dropped. The activity manager
 * is then polled until a not-responding error state appears, and its short and long messages are
 * reported before the session is ended. start() and stop() share the observer under the instance
 * lock. The volatile parsing flag makes trace events that arrive during a run return at once.
 */
package com.renvivex.analytics.core.crash.handler;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.content.Context;
import android.os.FileObserver;
import android.os.Process;

import com.renvivex.analytics.AnalyzeAgent;
import com.renvivex.analytics.core.AppContext;
import com.renvivex.util.LogUtils;

import java.util.List;

public class AnrWatchDog {
    /**
     * Two ANRs whose timestamps are closer than this are treated as one, and only the first is
     * reported.
     */
    private static final long MIN_INTERVAL_MS = 10 * 1000;
    private static final long WAIT_TIMEOUT_MS = 10 * 1000;
    /**
     * With a wait of 10000 ms this gives 10000 / 500 = 20, and because the loop is inclusive that
     * means 21 polls.
     */
    private static final long POLL_INTERVAL_MS = 500;
    private static final String ANR_DIR = "/data/anr/";
    private static final String TRACE_KEYWORD = "trace";

    private static volatile AnrWatchDog instance;
    /**
     * Set while a trace is handled, so trace events arriving during a run are ignored.
     */
    private volatile boolean parsing = false;
    private FileObserver observer;
    /**
     * Timestamp of the last ANR accepted, used by the minimum-interval check; it starts at 0, so
     * the first ANR always passes.
     */
    private long lastAnrTime = 0;
    private TraceParser parser;

    private AnrWatchDog() {
        parser = new TraceParser();
    }

    public static AnrWatchDog getInstance() {
        if (instance == null) {
            synchronized (AnrWatchDog.class) {
                if (instance == null) {
                    instance = new AnrWatchDog();
                }
            }
        }
        return instance;
    }

    /**
     * Calling start twice is a no-op. If startWatching throws, the observer is cleared so a later
     * start can try again.
     */
    public synchronized void start() {
        //Shout not start twice
        if (observer != null) {
            LogUtils.logDebug("It's already started!");
        } else {
            observer = createObserver();
            try {
                observer.startWatching();
                LogUtils.logDebug("Start anr watch dog!");
            } catch (Exception e) {
                observer = null;
                LogUtils.logError("Start anr watch dog failed!", e);
            }
        }
    }

    /**
     * If stopWatching throws, the observer is kept, so the watcher still counts as started.
     */
    public synchronized void stop() {
        //Shout not stop twice
        if (observer == null) {
            LogUtils.logDebug("It's already closed!");
        } else {
            try {
                observer.stopWatching();
                observer = null;
                LogUtils.logDebug("Close anr watch dog!");
            } catch (Exception e) {
                LogUtils.logError("Stop anr watch dog failed!", e);
            }
        }
    }

    /**
     * 创建观察者
     */
    private FileObserver createObserver() {
        // Only CLOSE_WRITE events are watched, so a trace is read after its writer has closed it.
        // The path in each event is relative to the directory.
        return new FileObserver(ANR_DIR, FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                if (path != null && path.contains(TRACE_KEYWORD)) {
                    String tracePath = ANR_DIR + path;
                    LogUtils.logDebug("Is anr file:" + tracePath);
                    handleTraceFile(tracePath);
                }
            }
        };
    }

    /**
     * The steps run in order: parse the header, compare the pid, dedupe by time, poll the error
     * state, compare the pid again, then report. Each failed check returns early, and the finally
     * block still clears the parsing flag.
     */
    private void handleTraceFile(String tracePath) {
        if (parsing) {
            LogUtils.logDebug("Is already in parse, just return!");
        } else {
            parsing = true;
            try {
                //Ready to get info
                AnrInfo anrInfo = parser.parse(tracePath, false);
                if (anrInfo == null) {
                    LogUtils.logDebug("Can't get trace, just return!");
                    return;
                }
                long pid = Process.myPid();
                if (pid != anrInfo.getPid()) {
                    LogUtils.logDebug("ANRTrace: Not our process, no need to handle:" + anrInfo
                            .getProcessName());
                    return;
                }
                long timestamp = anrInfo.getTimestamp();
                if (timestamp <= 0) {
                    LogUtils.logDebug("Can't get trace timestamp, set to currentTimeMillis");
                    timestamp = System.currentTimeMillis();
                }
                // Example: a trace stamped 5000 ms after the last accepted one gives 5000 < 10000
                // and is skipped. abs() also catches a timestamp that is earlier than the last
                // one.
                if (Math.abs(timestamp - lastAnrTime) < MIN_INTERVAL_MS) {
                    LogUtils.logDebug(
                            "Shout not process another anr in this period:" + MIN_INTERVAL_MS);
                    return;
                }
                // The time is recorded before the error-state lookup, so an ANR still counts
                // toward the interval even if no error info is found for it.
                lastAnrTime = timestamp;
                //Retry get the anr error info, maybe null
                ProcessErrorStateInfo anrErrorInfo = waitForErrorState(AppContext.getContext(),
                        WAIT_TIMEOUT_MS);
                if (anrErrorInfo == null) {
                    LogUtils.logDebug("Can't found a process error state info!");
                    return;
                }
                // waitForErrorState returns the first not-responding entry of any process, so its
                // pid is checked here.
                if (pid != anrErrorInfo.pid) {
                    LogUtils.logDebug(
                            "ProcessErrorStateInfo: Not our process, no need to handle:"
                                    + anrErrorInfo.processName);
                    return;
                }
                anrInfo.setShortMsg(anrErrorInfo.shortMsg);
                anrInfo.setLongMsg(anrErrorInfo.longMsg);
                LogUtils.logDebug("Found a valid anr:" + anrInfo.toString());
                //Begin to handle
                reportAnr(anrInfo);
            } finally {
                parsing = false;
            }
        }
    }

    /**
     * Retry to get the anr info
     */
    private ProcessErrorStateInfo waitForErrorState(Context ctx, long maxWaitMs) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // A negative wait gives zero retries, which still leaves one poll because the loop runs
        // while i <= retries.
        long retries = maxWaitMs >= 0 ? maxWaitMs / POLL_INTERVAL_MS : 0;
        for (int i = 0; i <= retries; i++) {
            LogUtils.logDebug("Try to get anr error state info:" + i);
            List<ProcessErrorStateInfo> processesInErrorState = am.getProcessesInErrorState();
            if (processesInErrorState != null) {
                for (ProcessErrorStateInfo info : processesInErrorState) {
                    if (info.condition == ProcessErrorStateInfo.NOT_RESPONDING) {
                        LogUtils.logDebug("Found an anr error info!");
                        return info;
                    }
                }
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                LogUtils.logError("Interrupted to get info.", e);
            }
        }
        LogUtils.logDebug("Get anr error info end!");
        return null;
    }

    /**
     * Reports an anr error
     */
    private void reportAnr(AnrInfo anrInfo) {
        // The short message, a newline, then the long message. StringBuilder appends a null
        // message as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(anrInfo.getShortMsg()).append("\n");
        sb.append(anrInfo.getLongMsg());
        AnalyzeAgent.reportError("ANR", sb.toString());
        AnalyzeAgent.endSession();
    }
}
