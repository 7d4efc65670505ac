/*
 * Runs the service with mastering mode switched on in shared prefs, and connects scripted senders
 * from loopback addresses with the PIN it publishes. Each test sends share requests and checks how
 * they are held: by the on-screen tip with accept and reject, by the devices panel with admin
 * grant, accept and view-client buttons, or by an admin sender that receives reports and answers
 * with grants. setUp waits until the published PIN encodes the open command port before any sender
 * connects. tearDown closes the screens, waits until every sender is gone from the device manager,
 * and releases the network singletons for the next test.
 */
package com.renvivex.easiair.server.view;

import static com.renvivex.easiair.server.SenderClient.message;
import static com.renvivex.easiair.server.SenderClient.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.easiair.server.SenderClient;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.net2.ChannelManager;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.net2.AudioServer;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.ScreenHelper;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.pinlib.PINManager;
import com.renvivex.screensharepro.server.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Mastering mode on: senders' requests wait for the TV (tip, devices panel) or for an admin sender. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class MasteringTest {

    /**
     * Shared harness for senders and received screens. Its app serves as this test's Application,
     * and its waitFor is used for every wait.
     */
    private final SenderClient.Screens screens = new SenderClient.Screens(0);
    private final Application app = screens.app;
    private ServiceController<EasiAirService> service;
    private MainPopupView overlay;
    /**
     * Every PIN the connect handler publishes on the event bus, possibly added from other threads.
     * The last entry is the current PIN.
     */
    private final List<String> pins = new CopyOnWriteArrayList<>();
    /**
     * Keeps only PIN events that carry exactly one argument, the PIN string.
     */
    private final Subscriber pinSpy = (event, args) -> {
        if (event.equals(ConnectHandler.ACTION_GET_PIN_NUM) && args.length == 1) pins.add((String) args[0]);
    };

    @Before
    public void setUp() {
        // Must be set before the service starts so the session comes up in mastering mode.
        // tearDown switches it off again.
        SharedPrefs.putValue("mastering_mode", true);
        // Registered before the service starts so the first PIN broadcast is caught.
        EventBus.getInstance().register(pinSpy);
        EasiAirService.startWithAction(app, 0);
        // The start intent is taken from the shadow app and handed to a service controller, then
        // create and startCommand run it.
        service = Robolectric.buildService(EasiAirService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        // Senders connect with the last PIN, so it must already name the command port they will
        // reach.
        screens.waitFor(this::pinReady);
        overlay = onScreen(MainPopupView.class);
    }

    @After
    public void tearDown() throws Exception {
        screens.close();
        // Waits until the device manager has forgotten each sender, so the next test finds no
        // leftover devices.
        screens.waitFor(() -> screens.senders.stream().allMatch(s -> DeviceManager.getInstance().getDevice(s.ip) == null));
        ScreenHelper.getInstance().clearAll();
        EventBus.getInstance().unregister(pinSpy);
        service.destroy();
        // The network singletons are released after the service is destroyed so the next test
        // starts them anew.
        ResponseSender.getInstance().release();
        ChannelManager.getInstance().release();
        AudioServer.getInstance().release();
        SharedPrefs.putValue("mastering_mode", false);
    }

    @Test
    public void heldShareShowsTipAcceptStartsItRejectAnswersRefusal() throws Exception {
        SenderClient laptop = sender("127.0.0.22", "Laptop");
        // The share is held rather than answered, so no screen exists until the tip is accepted.
        laptop.send(share(5));
        MasteringTipView tip = onScreen(MasteringTipView.class);
        screens.waitFor(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("Laptop", ((TextView) tip.findViewById(R.id.title_textView)).getText().toString());
        assertNull(screens.screen);
        tip.findViewById(R.id.accept_textView).performClick();
        // The reply to the accepted share is read only after showSurfaces has made the new
        // screen's surface available.
        showSurfaces();
        // Result type 1 is the accepting answer; the rejected share below gets -102.
        assertEquals(1, ((BaseResponse) laptop.expect(6, 102, 5)).getResultType());

        SenderClient phone = sender("127.0.0.23", "Phone");
        phone.send(share(6));
        TextView title = tip.findViewById(R.id.title_textView);
        // The same tip view is reused for the second sender, so the wait also checks that its
        // title has changed to Phone.
        screens.waitFor(() -> tip.getVisibility() == View.VISIBLE && title.getText().toString().equals("Phone"));
        tip.findViewById(R.id.reject_textView).performClick();
        assertEquals(-102, ((BaseResponse) phone.expect(6, 102, 6)).getResultType());
        // After the refusal, only the laptop's screen remains.
        assertEquals(1, ScreenHelper.getInstance().getScreenCount());
    }

    @Test
    public void devicesPanelListsSendersGrantsAdminAcceptsARequestAndAsksToViewAClient() throws Exception {
        SenderClient laptop = sender("127.0.0.22", "Laptop");
        SenderClient phone = sender("127.0.0.23", "Phone");
        overlay.findViewById(R.id.icon_text_devices_manager).performClick();
        RecyclerView list = overlay.findViewById(R.id.recyclerView);
        // Waits for laid-out children as well as the adapter count, because row() searches only
        // child views that are attached.
        screens.waitFor(() -> list.getChildCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, "Laptop").findViewById(R.id.is_admin_imageView).performClick();
        // Making a sender admin asks for confirmation in a dialog first.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        GrantedRequest granted = laptop.expect(1, 112, -1);
        assertTrue(granted.isGranted());
        // The grant sent to the new admin lists both connected devices.
        assertEquals(2, granted.getDevices().length);
        assertTrue(DeviceManager.getInstance().isAdmin(laptop.ip));

        phone.send(share(6));
        // The phone's held share appears as an accept button in its row, shown only once the
        // request has arrived.
        screens.waitFor(() -> row(list, "Phone").findViewById(R.id.device_accept_button).isShown());
        row(list, "Phone").findViewById(R.id.device_accept_button).performClick();
        showSurfaces();
        assertEquals(1, ((BaseResponse) phone.expect(6, 102, 6)).getResultType());

        row(list, "Laptop").findViewById(R.id.device_view_client).performClick();
        // Asking to view a client sends that sender a request, which is read here without checking
        // its content.
        laptop.expect(6, 101, 1);
    }

    @Test
    public void adminRejectsOrAgreesToAnotherSendersRequestAndGivesAdminUp() throws Exception {
        SenderClient admin = sender("127.0.0.22", "Laptop");
        SenderClient phone = sender("127.0.0.23", "Phone");
        // Admin is set directly on the device manager rather than through the panel.
        DeviceManager.getInstance().setAdmin(admin.ip, true);
        phone.send(share(6));
        // With an admin present, the held share is reported to the admin with the phone's address
        // and function type 6.
        ReportRequest report = heldReport(admin);
        assertEquals(phone.ip, report.getIdentity());
        assertEquals(6, report.getFunctions()[0].getType());

        // A grant with state 18 makes the server refuse the share with -102; state 17 below
        // accepts it.
        admin.send(granted(phone.ip, 18));
        assertEquals(-102, ((BaseResponse) phone.expect(6, 102, 6)).getResultType());
        phone.send(share(7));
        // The second share must be reported again before the admin can answer it.
        heldReport(admin);
        admin.send(granted(phone.ip, 17));
        showSurfaces();
        assertEquals(1, ((BaseResponse) phone.expect(6, 102, 7)).getResultType());

        DeviceManager.getInstance().setAdmin(phone.ip, false); // a release (13) from the phone
        // Clearing admin for the phone, which never held it, leaves the laptop as admin.
        assertEquals(admin.ip, DeviceManager.getInstance().getAdmin());
        // The laptop now sends the release itself, after which no admin remains.
        admin.send(message(new Message(), 1, 13, 9));
        screens.waitFor(() -> !DeviceManager.getInstance().hasAdmin());
    }

    /** The admin's report of a held request (joins and withdrawals are reported too). */
    private static ReportRequest heldReport(SenderClient admin) {
        ReportRequest report;
        do {
            // Keeps reading reports until one carries functions and its first function has state
            // 1. Reports with no functions are skipped.
            report = admin.expect(1, 114, -1);
        } while (report.getFunctions() == null || report.getFunctions()[0].getState() != 1);
        return report;
    }

    /** The last PIN shown stands for the open command port. */
    private boolean pinReady() {
        // A port of 0 or less means the command server is not up yet.
        int port = ResponseSender.getInstance().getPort();
        return port > 0 && !pins.isEmpty() && Integer.valueOf(port).equals(PINManager.parseCode(
                pins.get(pins.size() - 1), SystemUtil.ipStringToInt("127.0.0.22")).get("port"));
    }

    private static BaseGranted granted(String ip, int state) {
        Function function = new Function();
        function.setType(6);
        function.setState(state);
        // A grant for the sender at ip, with one function of share type 6 carrying the decision
        // state.
        BaseGranted granted = message(new BaseGranted(), 1, 15, 8);
        granted.setIdentity(ip);
        granted.setFunctions(new Function[] {function});
        return granted;
    }

    /**
     * Only attached child views are searched, so rows outside the laid-out list are not found and
     * an AssertionError names the missing sender.
     */
    private View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.device_name_textView)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * Searches every window root and skips detached ones, so an overlay the service has replaced
     * is not returned.
     */
    private <T extends View> T onScreen(Class<T> type) {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(view) && view.isAttachedToWindow()) return type.cast(view);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** Robolectric draws no TextureView, so the platform's "surface available" call is made here. */
    private void showSurfaces() {
        // The screen count before the wait serves both as the threshold and as the index of the
        // new screen.
        int count = ScreenHelper.getInstance().getScreenCount();
        screens.waitFor(() -> screens.screen != null && ScreenHelper.getInstance().getScreenCount() > count);
        TextureView view = ScreenHelper.getInstance().getScreen(count).getView().findViewById(R.id.textureView);
        // Calls the listener directly with a 16 by 16 texture so the screen proceeds as if its
        // surface had appeared.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 16);
    }

    /** A sender connected with the PIN from its own loopback address. */
    private SenderClient sender(String ip, String name) throws Exception {
        // Each sender uses its own loopback address, so the server sees separate devices.
        SenderClient sender = new SenderClient(ip, screens);
        ConnectRequest connect = message(new ConnectRequest(), 1, 1, 1);
        // Uses the last published PIN, which pinReady has tied to the command port.
        connect.setPinCode(pins.get(pins.size() - 1));
        connect.setDeviceName(name);
        connect.setDeviceType(3);
        sender.send(connect);
        // Fails here unless the connect reply's result type is 1.
        assertEquals(1, ((BaseResponse) sender.expect(1, 101, 1)).getResultType());
        return sender;
    }
}
