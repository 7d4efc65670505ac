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
        waitFor(() -> cached(cacheDir).size() == 5);
        waitFor(() -> {
            AnalyzeAgent.flush();
            return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("onErrorResponse"));
        });

        assertTrue(servers.requests() > 0);
        List<String> cached = cached(cacheDir);
        assertEquals(5, cached.size());
        for (int i = 0; i < 5; i++) {
            assertTrue(cached.get(i), cached.get(i).contains("\"test_event_" + i + "\""));
        }
    }

    private static List<String> cached(File dir) {
        List<String> events = new ArrayList<>();
        for (File file : dir.listFiles()) {
            events.addAll(FileEventCache.readLines(file));
        }
        return events;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
