package com.renvivex.easiair.server.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.protocol.connect.GrantedRequest;
import com.renvivex.easiair.protocol.connect.ReportRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.net2.ChannelManager;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.net2.StatusManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** Mastering mode on: senders' requests wait for the TV (tip, devices panel) or for an admin sender. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class MasteringTest {

    private Application app;
    private ServiceController<EasiAirService> service;
    private ActivityController<ScreenActivity> screen;
    private MainPopupView overlay;
    private final List<Sender> senders = new ArrayList<>();
    private final List<String> pins = new CopyOnWriteArrayList<>();
    private final Subscriber pinSpy = (event, args) -> {
        if (event.equals(ConnectHandler.ACTION_GET_PIN_NUM) && args.length == 1) pins.add((String) args[0]);
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SharedPrefs.putValue("mastering_mode", true);
        EventBus.getInstance().register(pinSpy);
        EasiAirService.startWithAction(app, 0);
        service = Robolectric.buildService(EasiAirService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        waitFor(this::pinReady);
        overlay = onScreen(MainPopupView.class);
    }

    @After
    public void tearDown() throws Exception {
        for (Sender sender : senders) sender.socket.close();
        waitFor(() -> senders.stream().allMatch(s -> DeviceManager.getInstance().getDevice(s.ip) == null));
        ScreenHelper.getInstance().clearAll();
        EventBus.getInstance().unregister(pinSpy);
        service.destroy();
        ResponseSender.getInstance().release();
        ChannelManager.getInstance().release();
        StatusManager.getInstance().release();
        SharedPrefs.putValue("mastering_mode", false);
    }

    @Test
    public void heldShareShowsTipAcceptStartsItRejectAnswersRefusal() throws Exception {
        Sender laptop = new Sender("127.0.0.22", "Laptop");
        laptop.send(share(5));
        MasteringTipView tip = onScreen(MasteringTipView.class);
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("Laptop", ((TextView) tip.findViewById(R.id.title_textView)).getText().toString());
        assertNull(screen);
        tip.findViewById(R.id.accept_textView).performClick();
        showSurfaces();
        assertEquals(1, ((BaseResponse) laptop.expect(6, 102, 5)).getResultType());

        Sender phone = new Sender("127.0.0.23", "Phone");
        phone.send(share(6));
        TextView title = tip.findViewById(R.id.title_textView);
        waitFor(() -> tip.getVisibility() == View.VISIBLE && title.getText().toString().equals("Phone"));
        tip.findViewById(R.id.reject_textView).performClick();
        assertEquals(-102, ((BaseResponse) phone.expect(6, 102, 6)).getResultType());
        assertEquals(1, ScreenHelper.getInstance().getScreenCount());
    }

    @Test
    public void devicesPanelListsSendersGrantsAdminAcceptsARequestAndAsksToViewAClient() throws Exception {
        Sender laptop = new Sender("127.0.0.22", "Laptop");
        Sender phone = new Sender("127.0.0.23", "Phone");
        overlay.findViewById(R.id.icon_text_devices_manager).performClick();
        RecyclerView list = overlay.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, "Laptop").findViewById(R.id.is_admin_imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        GrantedRequest granted = laptop.expect(1, 112, -1);
        assertTrue(granted.isGranted());
        assertEquals(2, granted.getDevices().length);
        assertTrue(DeviceManager.getInstance().isAuthorized(laptop.ip));

        phone.send(share(6));
        waitFor(() -> row(list, "Phone").findViewById(R.id.device_accept_button).isShown());
        row(list, "Phone").findViewById(R.id.device_accept_button).performClick();
        showSurfaces();
        assertEquals(1, ((BaseResponse) phone.expect(6, 102, 6)).getResultType());

        row(list, "Laptop").findViewById(R.id.device_view_client).performClick();
        laptop.expect(6, 101, 1);
    }

    @Test
    public void adminRejectsOrAgreesToAnotherSendersRequestAndGivesAdminUp() throws Exception {
        Sender admin = new Sender("127.0.0.22", "Laptop");
        Sender phone = new Sender("127.0.0.23", "Phone");
        DeviceManager.getInstance().setAdmin(admin.ip, true);
        phone.send(share(6));
        ReportRequest report = heldReport(admin);
        assertEquals(phone.ip, report.getIdentity());
        assertEquals(6, report.getFunctions()[0].getType());

        admin.send(granted(phone.ip, 18));
        assertEquals(-102, ((BaseResponse) phone.expect(6, 102, 6)).getResultType());
        phone.send(share(7));
        heldReport(admin);
        admin.send(granted(phone.ip, 17));
        showSurfaces();
        assertEquals(1, ((BaseResponse) phone.expect(6, 102, 7)).getResultType());

        admin.send(message(new Message(), 1, 13, 9));
        waitFor(() -> !DeviceManager.getInstance().hasAdmin());
    }

    /** The admin's report of a held request (joins and withdrawals are reported too). */
    private static ReportRequest heldReport(Sender admin) {
        ReportRequest report;
        do {
            report = admin.expect(1, 114, -1);
        } while (report.getFunctions() == null || report.getFunctions()[0].getState() != 1);
        return report;
    }

    /** The last PIN shown stands for the open command port. */
    private boolean pinReady() {
        int port = ResponseSender.getInstance().getPort();
        return port > 0 && !pins.isEmpty() && Integer.valueOf(port).equals(PINManager.parseCode(
                pins.get(pins.size() - 1), SystemUtil.ipStringToInt("127.0.0.22")).get("port"));
    }

    private static BaseGranted granted(String ip, int state) {
        Function function = new Function();
        function.setType(6);
        function.setState(state);
        BaseGranted granted = message(new BaseGranted(), 1, 15, 8);
        granted.setIdentity(ip);
        granted.setFunctions(new Function[] {function});
        return granted;
    }

    private static ScreenShareRequest share(int sequence) {
        return message(new ScreenShareRequest(), 6, 2, sequence);
    }

    private static <T extends Message> T message(T message, int type, int id, int sequence) {
        message.buildBaseMessage((byte) type, (byte) id, sequence);
        message.setVersion((byte) 10);
        return message;
    }

    private View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.device_name_textView)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row for " + name);
    }

    private <T extends View> T onScreen(Class<T> type) {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(view) && view.isAttachedToWindow()) return type.cast(view);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** Robolectric draws no TextureView, so the platform's "surface available" call is made here. */
    private void showSurfaces() {
        int count = ScreenHelper.getInstance().getScreenCount();
        waitFor(() -> screen != null && ScreenHelper.getInstance().getScreenCount() > count);
        TextureView view = ScreenHelper.getInstance().getScreen(count).getView().findViewById(R.id.textureView);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 16);
    }

    /** A sender connected with the PIN from its own loopback address. */
    private class Sender {
        final String ip;
        final Socket socket = new Socket();
        final LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<>();

        Sender(String ip, String name) throws Exception {
            this.ip = ip;
            senders.add(this);
            socket.bind(new InetSocketAddress(ip, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", ResponseSender.getInstance().getPort()));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        byte[] frame = new byte[20 + in.readInt()];
                        ByteBuffer.wrap(frame).putInt(frame.length - 20);
                        in.readFully(frame, 4, frame.length - 4);
                        replies.addAll(Arrays.asList(SWSTProtocolSdk.bufferToFrame("sender", frame)));
                    }
                } catch (Exception closed) {
                    // the socket is closed at the end of the test
                }
            });
            reader.setDaemon(true);
            reader.start();
            ConnectRequest connect = message(new ConnectRequest(), 1, 1, 1);
            connect.setPinCode(pins.get(pins.size() - 1));
            connect.setDeviceName(name);
            connect.setDeviceType(3);
            send(connect);
            assertEquals(1, ((BaseResponse) expect(1, 101, 1)).getResultType());
        }

        void send(Message message) throws Exception {
            socket.getOutputStream().write(SWSTProtocolSdk.frameToBuffer(message));
        }

        /** The reply type/id with that sequence (any sequence when -1). */
        @SuppressWarnings("unchecked")
        <T extends Message> T expect(int type, int id, int sequence) {
            Message[] found = new Message[1];
            waitFor(() -> {
                for (Iterator<Message> it = replies.iterator(); it.hasNext(); ) {
                    Message m = it.next();
                    if (m.getCommandType() == type && m.getCommandId() == (byte) id
                            && (sequence == -1 || m.getSequence() == sequence)) {
                        it.remove();
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            });
            return (T) found[0];
        }
    }

    /** Runs the main looper and opens the screen window when the app asks for it. */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(ScreenActivity.class.getName())) {
                if (screen == null) {
                    screen = Robolectric.buildActivity(ScreenActivity.class, intent).setup();
                } else {
                    screen.newIntent(intent);
                }
            }
        }
    }
}
