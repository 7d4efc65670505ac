/*
 * Brings up the EasiAir service with its command port open and makes the hotspot read as enabled
 * with SSID TV-AP by swapping the WifiManager's binder for a proxy. It then drops staged dongle
 * folders into a temporary directory named by the dongle.dir property and polls the files the
 * service writes back. A bus subscriber records progress and config-done events, which arrive off
 * the test thread, so those lists are copy-on-write. tearDown puts the real binder back,
 * unregisters the subscriber, destroys the service, releases the response sender and clears the
 * property, because the WifiManager and the singletons outlive each test.
 */
package com.renvivex.easiair.server.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.SenderClient;
import com.renvivex.easiair.server.ap.ApUtil;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.service.EasiAirService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A USB dongle plugged into the TV (the dongle_api stand-in) while the overlay is up. */
@RunWith(RobolectricTestRunner.class)
public class DongleTest {

    /**
     * Gives every test its own dongle directory and staging folders, which are removed after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> progress = new CopyOnWriteArrayList<>();
    private final List<Object[]> configDone = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the two DongleModule actions: the first argument of each progress event, and the
     * whole argument array of each config-done event, whose indexes 0 and 2 the first test checks.
     */
    private final Subscriber spy = (event, args) -> {
        if (event.equals(DongleModule.actionUpdateProgress)) progress.add(args[0]);
        if (event.equals(DongleModule.actionConfigDone)) configDone.add(args);
    };
    private ServiceController<EasiAirService> service;
    private WifiManager wifi;
    private Object wifiService;

    @Before
    public void setUp() throws Exception {
        // plug builds each dongle's final path from this property, so the property must be set
        // before any folder is plugged.
        System.setProperty("dongle.dir", folder.newFolder("dongles").getPath());
        // The TV's hotspot is on: the AP state comes from the system service that WifiManager asks.
        wifi = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ApUtil.class, "wifiAp"), "wifiManager");
        // The real binder is saved here so tearDown can put it back; the WifiManager is reached
        // through a static field and lives on after this test.
        wifiService = ReflectionHelpers.getField(wifi, "mService");
        Class<?> service = Class.forName("android.net.wifi.IWifiManager");
        // The proxy answers getWifiApEnabledState with 13 and every other IWifiManager call with
        // null.
        ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, (proxy, method, args) -> method.getName().equals("getWifiApEnabledState") ? 13 : null));
        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "TV-AP";
        ap.preSharedKey = "12345678";
        // The SSID set here is what the first test looks for as ssid=TV-AP in the dongle's
        // net.conf.
        WifiManager.class.getMethod("setWifiApConfiguration", WifiConfiguration.class).invoke(wifi, ap);
        EventBus.getInstance().register(spy);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setField(wifi, "mService", wifiService);
        EventBus.getInstance().unregister(spy);
        // Null when a test fails before startOverlay.
        if (service != null) service.destroy();
        ResponseSender.getInstance().release();
        System.clearProperty("dongle.dir");
    }

    @Test
    public void olderFirmwareIsUpgradedThenTheDongleGetsTheCommandPort() throws Exception {
        startOverlay();
        File dongle = plug("usb1", "files/etc/BuildInfo", "version=0.9\n");
        // Config-done comes after the upgrade, so everything below is read only once the first
        // such event is in.
        waitFor(() -> !configDone.isEmpty());

        int port = ResponseSender.getInstance().getPort();
        assertTrue(port > 0);
        // Only the last progress value is checked, so intermediate steps may report anything
        // before the final 100.
        assertEquals(100, progress.get(progress.size() - 1));
        assertEquals(true, configDone.get(0)[0]);
        assertEquals(port, configDone.get(0)[2]);
        assertTrue(read(dongle, "files/data/conf/net.conf").contains("ssid=TV-AP\r\n"));
        assertTrue(read(dongle, "files/data/conf/net.conf").contains("port=" + port + "\r\n"));
        assertTrue(read(dongle, "files/etc/BuildInfo").contains("version=1.0.2"));
        // The LED file is written after config-done, so it is polled rather than read once.
        waitFor(() -> read(dongle, "led").equals("1\n"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aDongleReportingAnErrorLightsTheErrorLed() throws Exception {
        startOverlay();
        File dongle = plug("usb2", "error", "2 connect failed");
        // The error file holds 2 connect failed; the service must answer it with an LED value of 4
        // and post neither progress nor config-done.
        waitFor(() -> read(dongle, "led").equals("4\n"));
        assertTrue(progress.isEmpty());
        assertTrue(configDone.isEmpty());
    }

    /** The dongle's file is written before its folder appears in the dongle dir. */
    private File plug(String name, String path, String content) throws Exception {
        // The staging folder and the dongle dir both lie under the same TemporaryFolder, so the
        // rename moves the finished tree into place in one step.
        File staged = folder.newFolder();
        File file = new File(staged, path);
        // Creates nested parents such as files/etc, and fails the test if they cannot be made.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        File dongle = new File(System.getProperty("dongle.dir"), name);
        // renameTo reports failure by returning false rather than throwing, hence the assert.
        assertTrue(staged.renameTo(dongle));
        return dongle;
    }

    /** The overlay is up with its command port open, as when a dongle is plugged into a running TV. */
    private void startOverlay() throws InterruptedException {
        service = SenderClient.startService(null, SenderClient.serviceIntent(0));
        // A port above zero shows the command server is listening.
        waitFor(() -> ResponseSender.getInstance().getPort() > 0);
    }

    /**
     * Any read failure, including a file not written yet, yields an empty string, so polling
     * conditions simply stay false.
     */
    private static String read(File dongle, String path) {
        try {
            return new String(Files.readAllBytes(new File(dongle, path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Runs the main looper (its clock too) until the condition holds; the dongle works on its own threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        SenderClient.waitFor(condition, 20000, 100, 20, null);
    }
}
