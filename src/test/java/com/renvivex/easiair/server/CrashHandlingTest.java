package com.renvivex.easiair.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.receiver.SWSTBroadcastReceiverTest;
import com.renvivex.easiair.server.service.EasiAirService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An uncaught exception in the app reaches the crash handler the Application installs (behind
 * Bugly's). Its report file is not checked: under Robolectric android.os.Build carries an instance
 * field (__robo_data__) that the handler's static field dump cannot read, so it stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlingTest {

    @After
    public void tearDown() {
        ResponseSender.getInstance().release();
    }

    @Test
    public void aCrashReleasesTheServersAndStopsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResponseSender.getInstance().openSocket();
        long end = System.currentTimeMillis() + 5000;
        while (ResponseSender.getInstance().getPort() == 0) {
            if (System.currentTimeMillis() > end) fail("no command port");
            Thread.sleep(10);
        }
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        SWSTBroadcastReceiverTest.exitStatus(() -> {
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        assertEquals(0, ResponseSender.getInstance().getPort());
        assertEquals(EasiAirService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
