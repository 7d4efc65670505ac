/*
 * Sends system broadcasts through Robolectric's application and checks the app's reply: activities
 * and services it starts, views in the service's overlay, messages on sender sockets, requests to
 * the register servers and an exit status. Most tests start EasiAirService through start(), which
 * returns the attached MainPopupView so its text views can be read. waitFor() then runs the main
 * looper until the app's own threads have produced the expected state. The UnreachableServers rule
 * counts activation requests. tearDown destroys the service, releases the command server and
 * clears the cached board type so one test's overrides don't carry into the next.
 */
package com.renvivex.easiair.server.receiver;

import static com.renvivex.easiair.server.SenderClient.connect;
import static com.renvivex.easiair.server.SenderClient.read;
import static com.renvivex.easiair.server.SenderClient.send;
import static com.renvivex.easiair.server.SenderClient.serviceIntent;
import static com.renvivex.easiair.server.SenderClient.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.renvivex.activatelib.core.UnreachableServers;
import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.connect.LockState;
import com.renvivex.easiair.server.SenderClient;
import com.renvivex.easiair.server.ap.ApUtil;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.util.BoardTypeUtils;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.pinlib.PINManager;
import com.renvivex.screensharepro.server.R;
import com.renvivex.easiair.server.activity.MainActivity;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.easiair.server.view.MainPopupView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** System broadcasts as the app receives them: boot from the manifest, the rest while the overlay runs. */
@RunWith(RobolectricTestRunner.class)
public class SWSTBroadcastReceiverTest {

    @Rule
    public final UnreachableServers servers = new UnreachableServers();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept across start() calls so startService can reuse the same controller; null until a test
     * starts the service.
     */
    private ServiceController<EasiAirService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        ResponseSender.getInstance().release();
        // BoardTypeUtils caches its result in sBoardType; clearing it keeps a board type cached
        // under this test's overrides from reaching the next test.
        ReflectionHelpers.setStaticField(BoardTypeUtils.class, "sBoardType", null);
    }

    @Test
    public void bootWithAutoStartStartsTheServiceHidden() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so it is idled before checking what was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // Drops services started earlier, so getNextStartedService returns the one MainActivity
        // starts on create.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class, launch).create();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(EasiAirService.class.getName(), start.getComponent().getClassName());
        // The service's command travels as the int extra keyed "EasiAirService"; -1 is only the
        // default if it is absent.
        assertEquals(EasiAirService.ACTION_HIDE_PANEL, start.getIntExtra("EasiAirService", -1));
    }

    @Test
    public void bootWithAutoStartOffStartsNothing() {
        // With this preference off, the boot broadcast starts neither the activity nor the
        // service.
        SharedPrefs.putValue("automatic_starting", false);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void localeChangeRebuildsTheOverlay() {
        MainPopupView first = start(serviceIntent(0));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Ten-second wall-clock deadline. Each pass idles the looper and takes one started-service
        // intent, keeping only the recreate command.
        long end = System.currentTimeMillis() + 10000;
        Intent rebuild = null;
        while (rebuild == null) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getIntExtra("EasiAirService", -1) == EasiAirService.ACTION_RECREATE_PANEL) rebuild = started;
        }
        // Delivering the rebuild intent gives a new overlay: the old one is detached and the new
        // one starts hidden.
        MainPopupView second = start(rebuild);
        assertNotSame(first, second);
        assertFalse(first.isAttachedToWindow());
        assertEquals(View.GONE, second.getVisibility());
    }

    @Test
    public void screenOffAndOnSendTheWindowsLockToSenders() throws Exception {
        start(serviceIntent(0));
        // The command port is set asynchronously; 0 means the server isn't open yet.
        waitFor(() -> ResponseSender.getInstance().getPort() > 0);
        try (Socket sender = connect("127.0.0.2", ResponseSender.getInstance().getPort(), 5000)) {
            send(sender, SystemUtil.newMessageWithBase(5, (byte) 0, (byte) 0));
            assertEquals(0, read(sender).getCommandId()); // the heartbeat's echo: the sender is known
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            // Screen off sends the connected sender a LockState with windows locked set to 1;
            // screen on sends 0.
            assertEquals(1, ((LockState) read(sender)).getWindowsLocked());
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ((LockState) read(sender)).getWindowsLocked());
        }
    }

    @Test
    public void dateChangeChecksTheActivationWithTheRegisterServer() {
        AtomicInteger checks = new AtomicInteger();
        // An AtomicInteger lets the lambda both capture the count and change it.
        Subscriber spy = (event, args) -> {
            if (event.equals(MainSession.ACTION_ACTIVATE_CHECK)) checks.incrementAndGet();
        };
        EventBus.getInstance().register(spy);
        try {
            start(serviceIntent(0));
            app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            waitFor(() -> checks.get() > 0);
            // Once a check has been posted, the rule must have seen at least one request to the
            // register servers.
            assertTrue(servers.requests() > 0);
        } finally {
            // Unregistered in finally so the spy doesn't outlive a failing test.
            EventBus.getInstance().unregister(spy);
        }
    }

    @Test
    public void networkChangeRefreshesThePinOrShowsTheNetworkError() throws Exception {
        MainPopupView overlay = start(serviceIntent(0));
        TextView name = overlay.findViewById(R.id.wifi_name_textView);
        TextView pin = overlay.findViewById(R.id.pin_textView);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.9"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // The SSID goes as quoted extra info; the overlay is expected to show it without the
        // quotes.
        connectivity(NetworkInfo.State.CONNECTED, "\"Office\"");
        waitFor(() -> "Office".equals(name.getText().toString()) && pin.getText().toString().matches("\\d{10}")
                && SystemUtil.intToIp(PINManager.parseCode(pin.getText().toString(),
                        SystemUtil.ipStringToInt("127.0.0.2")).get("ip")).equals("127.0.0.9"));

        // With no connection info and a DISCONNECTED broadcast, the overlay falls back to the
        // not-connected text and the null-PIN placeholder.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(null);
        connectivity(NetworkInfo.State.DISCONNECTED, null);
        waitFor(() -> app.getString(R.string.network_not_connected).equals(name.getText().toString()));
        assertEquals(app.getString(R.string.main_pin_code_null), pin.getText().toString());
    }

    /** A one-net RK3399 board: the TV's PIN carries the host's address, the host's Wi-Fi named. */
    @Test
    public void apStartedAndStoppedOnAOneNetBoardSwitchToTheHostAddress() throws Exception {
        // The property override only takes effect once the cached sBoardType is cleared, so the
        // two steps go together.
        ShadowSystemProperties.override("ro.cvte.ic", "3399");
        ReflectionHelpers.setStaticField(BoardTypeUtils.class, "sBoardType", null);
        // Global settings mark this as a one-net machine and give the host's address and SSID,
        // which the PIN and name should then show.
        Settings.Global.putInt(app.getContentResolver(), "IS_ONE_NET_MACHINE", 1);
        Settings.Global.putString(app.getContentResolver(), "HOST_DEVICE_IP", "127.0.0.7");
        Settings.Global.putString(app.getContentResolver(), "HOST_DEVICE_WIFI_SSID", "Host");
        MainPopupView overlay = start(serviceIntent(0));
        TextView name = overlay.findViewById(R.id.wifi_name_textView);
        TextView pin = overlay.findViewById(R.id.pin_textView);
        BooleanSupplier host = () -> "Host".equals(name.getText().toString()) && pin.getText().toString().matches("\\d{10}")
                && SystemUtil.intToIp(PINManager.parseCode(pin.getText().toString(),
                        SystemUtil.ipStringToInt("127.0.0.2")).get("ip")).equals("127.0.0.7");
        waitFor(host);

        // The TV's hotspot is on (WifiManager's service says so), but wlan0 has no address: the app
        // looks for one for 500 ms of the clock, which runs on here, then has no address to show.
        WifiManager wifi = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ApUtil.class, "wifiAp"), "wifiManager");
        // Takes the WifiManager from ApUtil's static wifiAp and keeps its binder so the finally
        // block can put it back.
        Object wifiService = ReflectionHelpers.getField(wifi, "mService");
        Class<?> service = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.net.wifi.IWifiManager");
        // The proxy answers getWifiApEnabledState with 13 and returns null for any other call.
        ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> method.getName().equals("getWifiApEnabledState") ? 13 : null));
        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "TV-AP";
        ReflectionHelpers.callInstanceMethod(wifi, "setWifiApConfiguration", ReflectionHelpers.ClassParameter.from(WifiConfiguration.class, ap));
        // Pushes the shadow clock forward one millisecond at a time so the app's 500 ms search can
        // end; the thread stops when interrupted.
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        });
        clock.start();
        try {
            app.sendBroadcast(new Intent("com.renvivex.ap.STARTED"));
            waitFor(() -> app.getString(R.string.network_not_connected).equals(name.getText().toString()));
        } finally {
            // Interrupt, then join, so the clock has stopped before the real binder is restored.
            clock.interrupt();
            clock.join();
            ReflectionHelpers.setField(wifi, "mService", wifiService);
        }
        // Once the hotspot stops, the overlay goes back to the host's name and address.
        app.sendBroadcast(new Intent("com.renvivex.ap.STOPPED"));
        waitFor(host);
    }

    /** A one-net board whose host has not named its Wi-Fi: the PIN still carries the host's address. */
    @Test
    public void oneNetBoardWithoutTheHostsWifiNameShowsTheHostAddress() {
        // Same one-net setup as the test above, but HOST_DEVICE_WIFI_SSID is left unset, so only
        // the PIN is checked.
        ShadowSystemProperties.override("ro.cvte.ic", "3399");
        ReflectionHelpers.setStaticField(BoardTypeUtils.class, "sBoardType", null);
        Settings.Global.putInt(app.getContentResolver(), "IS_ONE_NET_MACHINE", 1);
        Settings.Global.putString(app.getContentResolver(), "HOST_DEVICE_IP", "127.0.0.7");
        TextView pin = start(serviceIntent(0)).findViewById(R.id.pin_textView);
        waitFor(() -> pin.getText().toString().matches("\\d{10}")
                && SystemUtil.intToIp(PINManager.parseCode(pin.getText().toString(),
                        SystemUtil.ipStringToInt("127.0.0.2")).get("ip")).equals("127.0.0.7"));
    }

    @Test
    public void userBackgroundReleasesTheServersAndExits() {
        start(serviceIntent(0));
        waitFor(() -> ResponseSender.getInstance().getPort() > 0);
        shadowOf(app).clearStartedServices();
        // The broadcast makes the app call System.exit, which exitStatus intercepts. waitFor(() ->
        // false) never succeeds by itself; it keeps the main looper running so the receiver can
        // act.
        Integer status = exitStatus(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
            waitFor(() -> false);
        });
        assertEquals(0, (int) status);
        // Port 0 shows the command server was released.
        assertEquals(0, ResponseSender.getInstance().getPort());
        assertEquals(EasiAirService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Runs the app until it calls System.exit, which is stopped; gives the exit status. */
    public static Integer exitStatus(Runnable run) {
        // A one-element array lets the anonymous SecurityManager store the exit code.
        Integer[] status = new Integer[1];
        System.setSecurityManager(new SecurityManager() {
            // Allows every permission, so exit is the only check that acts.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // The code is stored first; throwing keeps System.exit from ending the JVM.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            run.run();
        } catch (SecurityException exit) {
            // the app's System.exit
        } finally {
            // Removed in finally so no later code runs under this manager.
            System.setSecurityManager(null);
        }
        // Null if the run finished without calling exit.
        return status[0];
    }

    private void connectivity(NetworkInfo.State state, String extra) {
        // A Wi-Fi NetworkInfo in the given state; when connected, the extra info holds the SSID.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(info).setExtraInfo(extra);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /** Runs the main looper, its clock too, until the condition holds; the app works on its own threads. */
    private static void waitFor(BooleanSupplier condition) {
        SenderClient.waitFor(condition, 10000, 100, 10, null);
    }

    private MainPopupView start(Intent intent) {
        service = startService(service, intent);
        // Searches every window view for the attached overlay, skipping a detached one left by an
        // earlier start.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof MainPopupView && view.isAttachedToWindow()) return (MainPopupView) view;
        }
        throw new AssertionError("no overlay on screen");
    }
}
