package com.renvivex.analytics;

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

        AnalyzeAgent.init(app);
        for (int i = 0; i < 5; i++) {
            AnalyzeAgent.trackEvent("test_event_" + i);
        }
        long end = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("onErrorResponse"))) {
            if (System.currentTimeMillis() > end) fail("no upload");
            AnalyzeAgent.flush();
            Thread.sleep(20);
        }

        assertTrue(servers.requests() > 0);
        List<String> cached = new ArrayList<>();
        for (File file : new File(app.getFilesDir(), "friday_cache").listFiles()) {
            cached.addAll(FileEventCache.readLines(file));
        }
        for (int i = 0; i < 5; i++) {
            String code = "\"test_event_" + i + "\"";
            assertTrue(code, cached.stream().anyMatch(event -> event.contains(code)));
        }
    }
}
