/*
 * Runs the analytics agent against the rule's dead proxy. It tracks five tagged events plus four
 * fillers and waits until the five can be read back from the files under friday_cache. It then
 * flushes repeatedly until the log shows an onErrorResponse, and checks that the proxy saw a
 * connection and that all five events are still cached. Logging is switched on so the error line
 * reaches ShadowLog, and tearDown releases the agent and switches logging off again.
 */
package com.renvivex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.renvivex.activatelib.core.UnreachableServers;
import com.renvivex.analytics.core.storage.FileEventCache;
import com.renvivex.util.LogUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The SDK on its own, as AnalyticsUtil starts it, with the report server out of reach. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

    @Rule
    public final UnreachableServers servers = new UnreachableServers();

    @After
    public void tearDown() {
        AnalyzeAgent.release();
        LogUtils.setLogEnabled(false);
    }

    @Test
    public void eventsAreCachedToFilesAndKeptWhenTheUploadFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyzeAgent.release(); // an earlier test may have started it with its own context
        LogUtils.setLogEnabled(true);
        ShadowLog.clear();
        File cacheDir = new File(app.getFilesDir(), "friday_cache");

        AnalyzeAgent.init(app);
        for (int i = 0; i < 5; i++) {
            AnalyzeAgent.trackEvent("test_event_" + i);
        }
        // events go to a file 5 at a time; 4 more push ours out whatever the SDK queued before them
        for (int i = 0; i < 4; i++) {
            AnalyzeAgent.trackEvent("test_padding");
        }
        // Only lines containing test_event_ count, so the padding and anything the SDK tracked
        // itself are ignored; exactly five means each event was written once.
        waitFor(() -> ours(cacheDir).size() == 5);
        waitFor(() -> {
            // Flush is called again on every poll, every 20 ms, until some log message contains
            // onErrorResponse, so one attempt that logs nothing does not end the test.
            AnalyzeAgent.flush();
            return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("onErrorResponse"));
        });

        // A count above zero shows the upload did go out and was cut off at the proxy, rather than
        // never being tried.
        assertTrue(servers.requests() > 0);
        // Read again after the failure: five lines still present means the failed upload left the
        // cached events in place.
        List<String> kept = ours(cacheDir);
        assertEquals(5, kept.size());
        for (int i = 0; i < 5; i++) {
            String code = "\"test_event_" + i + "\"";
            assertTrue(code, kept.stream().anyMatch(event -> event.contains(code)));
        }
    }

    /**
     * Collects every cached line mentioning test_event_ from every file in dir, using the cache's
     * own line reader so the stored format need not be known here.
     */
    private static List<String> ours(File dir) {
        List<String> events = new ArrayList<>();
        for (File file : dir.listFiles()) {
            for (String event : FileEventCache.readLines(file)) {
                if (event.contains("test_event_")) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails once 10000 ms have passed; the condition is checked before
        // the deadline, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
