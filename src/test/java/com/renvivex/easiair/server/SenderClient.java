package com.renvivex.easiair.server;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.activity.ScreenMirroringActivity;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.view.MainPopupView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A sender connected to a port of the TV from its own loopback address; a reader thread keeps its replies:
 * command messages (SWSTProtocolSdk frames), or for other ports each length-prefixed packet as a ByteBuffer.
 */
public class SenderClient {
    public final String ip;
    public final Socket socket;
    public final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    private final Screens screens;

    /** A sender on the command server. */
    public SenderClient(String ip, Screens screens) throws Exception {
        this(ip, ResponseSender.getInstance().getPort(), true, screens);
    }

    public SenderClient(String ip, int port, boolean commands, Screens screens) throws Exception {
        this.ip = ip;
        this.screens = screens;
        screens.senders.add(this);
        socket = connect(ip, port, 0);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    if (commands) {
                        replies.addAll(Arrays.asList(read(in)));
                    } else {
                        byte[] packet = new byte[in.readInt()];
                        in.readFully(packet);
                        replies.add(ByteBuffer.wrap(packet));
                    }
                }
            } catch (Exception closed) {
                // the socket is closed at the end of the test
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public void send(Message message) throws Exception {
        send(socket, message);
    }

    /** The first reply of that type/id with that sequence (any sequence when -1). */
    @SuppressWarnings("unchecked")
    public <T extends Message> T expect(int type, int id, int sequence) {
        return (T) take(r -> r instanceof Message && ((Message) r).getCommandType() == type
                && ((Message) r).getCommandId() == (byte) id
                && (sequence == -1 || ((Message) r).getSequence() == sequence));
    }

    /** The first packet of that kind (its first byte), positioned after the kind. */
    public ByteBuffer packet(int kind) {
        return ((ByteBuffer) take(r -> r instanceof ByteBuffer && (((ByteBuffer) r).get(0) & 0xff) == kind)).position(1);
    }

    private Object take(Predicate<Object> match) {
        Object[] found = new Object[1];
        screens.waitFor(() -> {
            for (Iterator<Object> it = replies.iterator(); it.hasNext(); ) {
                Object r = it.next();
                if (match.test(r)) {
                    it.remove();
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A socket bound to ip, connected to the TV's port on loopback (readTimeout 0: none). */
    public static Socket connect(String ip, int port, int readTimeout) throws Exception {
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(ip, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        socket.setSoTimeout(readTimeout);
        return socket;
    }

    public static void send(Socket socket, Message message) throws Exception {
        socket.getOutputStream().write(SWSTProtocolSdk.frameToBuffer(message));
        socket.getOutputStream().flush();
    }

    /** The first message of the next frame on the socket. */
    public static Message read(Socket socket) throws Exception {
        return read(new DataInputStream(socket.getInputStream()))[0];
    }

    /** The messages of the next frame: a 20-byte header starting with the body length, then the body. */
    public static Message[] read(DataInputStream in) throws Exception {
        byte[] header = new byte[20];
        in.readFully(header);
        byte[] frame = Arrays.copyOf(header, 20 + ByteBuffer.wrap(header).getInt());
        in.readFully(frame, 20, frame.length - 20);
        return SWSTProtocolSdk.bufferToFrame("sender", frame);
    }

    public static <T extends Message> T message(T message, int type, int id, int sequence) {
        message.buildBaseMessage((byte) type, (byte) id, sequence);
        message.setVersion((byte) 10);
        return message;
    }

    public static ScreenShareRequest share(int sequence) {
        return message(new ScreenShareRequest(), 6, 2, sequence);
    }

    /**
     * Runs the main looper for step ms of its clock (0: only what is due), then each (when given), then sleeps,
     * until the condition holds; fails after timeout ms.
     */
    public static void waitFor(BooleanSupplier condition, long timeout, long step, long sleep, Runnable each) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            if (step == 0) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            }
            if (each != null) each.run();
            if (sleep == 0) continue;
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The intent the app's starter (EasiAirService.startWithAction) sends for action. */
    public static Intent serviceIntent(int action) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        EasiAirService.startWithAction(app, action);
        return shadowOf(app).getNextStartedService();
    }

    /** Delivers intent to the service (created first when null) and runs the main looper. */
    public static ServiceController<EasiAirService> startService(ServiceController<EasiAirService> service, Intent intent) {
        if (service == null) service = Robolectric.buildService(EasiAirService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The TV's windows as the tests see them: opens the activities the app starts and keeps the senders. */
    public static class Screens {
        public final Application app = RuntimeEnvironment.getApplication();
        public final List<SenderClient> senders = new ArrayList<>();
        /** Other activities the app started. */
        public final List<Intent> started = new ArrayList<>();
        public ActivityController<ScreenActivity> screen;
        public ActivityController<ScreenMirroringActivity> mirroring;
        private final long sleep;
        private Subscriber opener;

        /** sleep: ms to let the app's threads run between looper steps. */
        public Screens(long sleep) {
            this.sleep = sleep;
        }

        /** Stands in for the overlay (MainPopupView), which opens the screen window; opens the command port. */
        public Screens openCommandPort() {
            opener = (event, args) -> {
                if (event.equals(MainPopupView.START_SCREEN_ACTION)) {
                    new Handler(Looper.getMainLooper()).post(() -> ScreenActivity.start(app,
                            (Message) args[0], (String) args[1], (Boolean) args[2]));
                }
            };
            EventBus.getInstance().register(opener);
            ResponseSender.getInstance().openSocket();
            waitFor(() -> ResponseSender.getInstance().getPort() > 0);
            return this;
        }

        /** Removes the overlay's stand-in and closes the senders. */
        public void close() throws Exception {
            if (opener != null) EventBus.getInstance().unregister(opener);
            for (SenderClient sender : senders) sender.socket.close();
        }

        /** Runs the main looper (and its clock) and opens the windows the app asks for, until the condition holds. */
        public void waitFor(BooleanSupplier condition) {
            SenderClient.waitFor(condition, 10000, 50, sleep, () -> {
                Intent intent = shadowOf(app).getNextStartedActivity();
                String name = intent == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(ScreenActivity.class.getName())) {
                    if (screen == null) {
                        screen = Robolectric.buildActivity(ScreenActivity.class, intent).setup();
                    } else {
                        screen.newIntent(intent);
                    }
                } else if (name.equals(ScreenMirroringActivity.class.getName())) {
                    mirroring = Robolectric.buildActivity(ScreenMirroringActivity.class, intent).setup();
                } else if (intent != null) {
                    started.add(intent);
                }
            });
        }
    }
}
