package com.renvivex.analytics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.renvivex.analytics.core.storage.FileEventCache;
import com.renvivex.util.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The SDK on its own, as AnalyticsUtil starts it (no app around it). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

    private ServerSocket refuser;
    private Thread acceptor;

    @After
    public void tearDown() throws Exception {
        AnalyzeAgent.release();
        LogUtils.setLogEnabled(false);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        refuser.close();
        acceptor.join();
    }

    /** The report server is out of reach: the upload goes to a loopback port that closes it unanswered. */
    @Test
    public void eventsAreCachedToFilesAndKeptWhenTheUploadFails() throws Exception {
        refuser = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = refuser.accept();
                    socket.close();
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        acceptor.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(refuser.getLocalPort()));
        Application app = RuntimeEnvironment.getApplication();
        AnalyzeAgent.release();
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
