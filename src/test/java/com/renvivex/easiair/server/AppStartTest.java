package com.renvivex.easiair.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.MainPopupView;
import com.renvivex.host.AppHost;
import com.renvivex.pinlib.PINManager;
import com.renvivex.screensharepro.server.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

/** The app as the README's start runs it: the Application, then the launcher's activity (stubs/host). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class AppStartTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void launcherPutsTheOverlayWithThePinOnScreenAndTheCommandPortTakesASender() throws Exception {
        host.pointNetworkAtLoopback();
        host.launch();
        long end = System.currentTimeMillis() + 10000;
        // A null text counts as not ready yet; otherwise the text must be exactly ten digits, and
        // the host is pumped every 10 ms for up to 10 s.
        while (host.text(R.id.pin_textView) == null || !host.text(R.id.pin_textView).matches("\\d{10}")) {
            if (System.currentTimeMillis() > end) fail("no PIN on screen");
            host.pump();
            Thread.sleep(10);
        }
        boolean overlay = false;
        for (View window : host.windows()) overlay |= window instanceof MainPopupView;
        assertTrue(overlay);
        Map<String, Integer> tv = PINManager.parseCode(host.text(R.id.pin_textView),
                SystemUtil.ipStringToInt("127.0.0.2"));
        assertEquals("127.0.0.1", SystemUtil.intToIp(tv.get("ip")));
        assertEquals(ResponseSender.getInstance().getPort(), (int) tv.get("port"));
        try (Socket sender = new Socket()) {
            sender.bind(new InetSocketAddress("127.0.0.2", 0));
            sender.connect(new InetSocketAddress("127.0.0.1", tv.get("port")), 5000);
        }
    }
}
