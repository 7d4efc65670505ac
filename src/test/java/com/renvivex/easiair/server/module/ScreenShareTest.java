package com.renvivex.easiair.server.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.easiair.protocol.screen.PptOperateMessage;
import com.renvivex.easiair.protocol.screen.PptStatusMessage;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.protocol.screen.ScreenShareResponse;
import com.renvivex.easiair.protocol.screen.TouchPassBack;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.net2.ChannelManager;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.net2.StatusManager;
import com.renvivex.easiair.server.net2.UdpClient;
import com.renvivex.easiair.server.util.ScreenHelper;
import com.renvivex.easiair.server.view.MainPopupView;
import com.renvivex.easiair.server.view.RemoteTouchView;
import com.renvivex.screensharepro.server.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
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

/**
 * Senders on loopback addresses ask the TV to share their screens (command type 6) through the
 * command server; their replies come back on their sockets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ScreenShareTest {

    /** A 16x16 Baseline H.264 picture: SPS, PPS and an IDR slice of one I16x16 DC macroblock. */
    private static final byte[][] H264 = {hex("000000016742c00af4f2"), hex("0000000168ce3880"),
            hex("00000001658884093c")};

    /** An ADTS header (AAC-LC, 44.1 kHz, stereo) and 4 payload bytes, which the test's decoder copies. */
    private static final byte[] AAC = hex("fff15080017ffc01020304");

    private final List<byte[]> decoderInput = new CopyOnWriteArrayList<>();
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private final List<Sender> senders = new ArrayList<>();
    private Subscriber opener;
    private ActivityController<ScreenActivity> screen;
    private Application app;

    /** Stands in for the overlay (MainPopupView), which opens the screen window on this event. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {
                    byte[] data = new byte[in.remaining()];
                    in.get(data);
                    decoderInput.add(data);
                    out.put(data);
                }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        opener = (event, args) -> {
            if (event.equals(MainPopupView.START_SCREEN_ACTION)) {
                new Handler(Looper.getMainLooper()).post(() -> ScreenActivity.start(app,
                        (Message) args[0], (String) args[1], (Boolean) args[2]));
            }
        };
        EventBus.getInstance().register(opener);
        ResponseSender.getInstance().openSocket();
        waitFor(() -> ResponseSender.getInstance().getPort() > 0);
    }

    @After
    public void tearDown() throws Exception {
        ScreenHelper.getInstance().clearAll();
        EventBus.getInstance().unregister(opener);
        for (Sender sender : senders) sender.socket.close();
        ResponseSender.getInstance().release();
        ChannelManager.getInstance().release();
        StatusManager.getInstance().release();
        UdpClient.getInstance().stop();
    }

    @Test
    public void shareOpensWindowAndFramesReachTheDecoder() throws Exception {
        Sender sender = new Sender("127.0.0.2");
        sender.send(share(5));
        showSurfaces();
        ScreenShareResponse started = sender.expect(6, 102, 5);
        assertEquals(1, started.getResultType());
        WindowSize size = sender.expect(6, 105, -1);
        assertTrue(size.getScreenWidth() > 0 && size.getScreenHeight() > 0);

        try (Socket video = new Socket()) {
            video.bind(new InetSocketAddress("127.0.0.2", 0));
            video.connect(new InetSocketAddress("127.0.0.1", started.getVideoPort()));
            DataOutputStream out = new DataOutputStream(video.getOutputStream());
            for (int i = 0; i < H264.length; i++) {
                out.writeInt(H264[i].length);
                out.writeInt(40 * i);
                out.write(H264[i]);
            }
            out.flush();
            waitFor(() -> decoderInput.size() == 3);
        }
        assertArrayEquals(H264[2], decoderInput.get(2));
        try (Socket audio = new Socket()) {
            audio.bind(new InetSocketAddress("127.0.0.2", 0));
            audio.connect(new InetSocketAddress("127.0.0.1", started.getAudioPort()));
            DataOutputStream out = new DataOutputStream(audio.getOutputStream());
            for (int i = 0; played.isEmpty() && i < 50; i++) {
                out.writeInt(AAC.length);
                out.writeInt(23 * i);
                out.write(AAC);
                out.flush();
                Thread.sleep(100);
            }
            assertArrayEquals(Arrays.copyOfRange(AAC, 7, 11), played.get(0));
        }

        screen.get().findViewById(R.id.close_imageView).performClick();
        assertEquals(1, ((CloseBaseResponse) sender.expect(6, 103, -1)).getType());
        waitFor(() -> screen.get().isFinishing());
    }

    @Test
    public void windowsSplitInHalvesThenQuartersAndAFifthIsRefused() throws Exception {
        for (int i = 2; i <= 6; i++) {
            new Sender("127.0.0." + i).send(i == 4 ? message(new ScreenShareRequest(), 7, 2, i) : share(i));
            int windows = Math.min(i - 1, 4);
            waitFor(() -> ScreenHelper.getInstance().getScreenCount() == windows);
            if (windows == 2) {
                assertEquals(Gravity.LEFT, layout(0).gravity);
                assertEquals(Gravity.RIGHT, layout(1).gravity);
            }
        }
        assertEquals(-101, ((BaseResponse) senders.get(4).expect(6, 102, 6)).getResultType());
        showSurfaces();
        Point display = new Point();
        screen.get().getWindowManager().getDefaultDisplay().getSize(display);
        int[] gravities = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT};
        assertEquals(4, ScreenHelper.getInstance().getScreenCount());
        assertTrue(ScreenHelper.getInstance().getScreen(0) instanceof PptScreenPresenter);
        assertTrue(ScreenHelper.getInstance().getScreen(2) instanceof PlaceholderModule);
        for (int i = 0; i < 4; i++) {
            senders.get(i).expect(i == 2 ? 7 : 6, 102, i + 2);
            FrameLayout.LayoutParams params = layout(i);
            assertEquals(display.x / 2, params.width);
            assertEquals(display.y / 2, params.height);
            assertEquals(gravities[i], params.gravity);
        }

        senders.get(3).send(message(new Message(), 6, 3, 7));
        senders.get(2).send(message(new Message(), 7, 3, 8));
        waitFor(() -> ScreenHelper.getInstance().getScreenCount() == 2);
        assertEquals(Gravity.LEFT, layout(0).gravity);
        assertEquals(Gravity.RIGHT, layout(1).gravity);
        assertEquals(display.x / 2, layout(1).width);
        assertEquals(display.y, layout(1).height);
    }

    private static FrameLayout.LayoutParams layout(int index) {
        return (FrameLayout.LayoutParams) ScreenHelper.getInstance().getScreen(index).getView().getLayoutParams();
    }

    @Test
    public void touchBackSendsATapToTheSendersUdpPort() throws Exception {
        Sender sender = new Sender("127.0.0.2");
        sender.send(share(5));
        showSurfaces();
        sender.expect(6, 102, 5);
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            TouchPassBack touch = message(new TouchPassBack(), 6, 6, 9);
            touch.setToggle(1);
            sender.send(touch);
            sender.expect(3, 1, -1);
            RemoteControlResponse port = message(new RemoteControlResponse(), 3, 101, 1);
            port.setResultType(1);
            port.setPort(udp.getLocalPort());
            sender.send(port);
            assertEquals(1, ((BaseResponse) sender.expect(6, 106, 9)).getResultType());

            RemoteTouchView view = (RemoteTouchView) ((FrameLayout) screen.get()
                    .findViewById(R.id.surface_container)).getChildAt(1);
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 20, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, 20, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            udp.setSoTimeout(5000);
            udp.receive(packet);
            UdpPoint tap = (UdpPoint) SWSTProtocolSdk.bufferToFrame("udp",
                    Arrays.copyOf(packet.getData(), packet.getLength()))[0];
            assertEquals(26, tap.getCommandId());
            assertEquals(30f / view.getWidth() * 65535, tap.getX(), 1);
        }
    }

    @Test
    public void pptModeShowsControlsAndNextIsSentBack() throws Exception {
        Sender sender = new Sender("127.0.0.2");
        sender.send(share(5));
        showSurfaces();
        sender.expect(6, 102, 5);
        screen.get().findViewById(R.id.full_screen_imageView).performClick();
        PptStatusMessage ppt = message(new PptStatusMessage(), 6, 9, 6);
        ppt.setPptMode(true);
        sender.send(ppt);
        View next = screen.get().findViewById(R.id.ppt_forward_imageView);
        waitFor(() -> next.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.ppt_guide_page).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.close_imageView).getVisibility());
        next.performClick();
        assertEquals(2, ((PptOperateMessage) sender.expect(6, 110, -1)).getOperate());
    }

    /** Robolectric draws no TextureView, so the platform's "surface available" call is made here. */
    private void showSurfaces() {
        waitFor(() -> screen != null && ScreenHelper.getInstance().getScreenCount() > 0);
        for (int i = 0; i < ScreenHelper.getInstance().getScreenCount(); i++) {
            TextureView view = ScreenHelper.getInstance().getScreen(i).getView().findViewById(R.id.textureView);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 16);
        }
    }

    private static ScreenShareRequest share(int sequence) {
        return message(new ScreenShareRequest(), 6, 2, sequence);
    }

    private static <T extends Message> T message(T message, int type, int id, int sequence) {
        message.buildBaseMessage((byte) type, (byte) id, sequence);
        message.setVersion((byte) 10);
        return message;
    }

    private static byte[] hex(String s) {
        return Arrays.copyOfRange(new BigInteger("01" + s, 16).toByteArray(), 1, 1 + s.length() / 2);
    }

    /** A sender connected to the command server from its own loopback address. */
    private class Sender {
        final Socket socket = new Socket();
        final LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<>();

        Sender(String ip) throws Exception {
            senders.add(this);
            socket.bind(new InetSocketAddress(ip, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", ResponseSender.getInstance().getPort()));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        int length = in.readInt();
                        byte[] frame = new byte[20 + length];
                        ByteBuffer.wrap(frame).putInt(length);
                        in.readFully(frame, 4, frame.length - 4);
                        replies.addAll(Arrays.asList(SWSTProtocolSdk.bufferToFrame("sender", frame)));
                    }
                } catch (Exception closed) {
                    // the socket is closed at the end of the test
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(Message message) throws Exception {
            socket.getOutputStream().write(SWSTProtocolSdk.frameToBuffer(message));
            socket.getOutputStream().flush();
        }

        boolean has(int type, int id, int sequence) {
            for (Message m : replies) {
                if (m.getCommandType() == type && m.getCommandId() == (byte) id
                        && (sequence == -1 || m.getSequence() == sequence)) return true;
            }
            return false;
        }

        /** The reply type/id with that sequence (any sequence when -1). */
        @SuppressWarnings("unchecked")
        <T extends Message> T expect(int type, int id, int sequence) {
            waitFor(() -> has(type, id, sequence));
            for (Iterator<Message> it = replies.iterator(); it.hasNext(); ) {
                Message m = it.next();
                if (m.getCommandType() == type && m.getCommandId() == (byte) id
                        && (sequence == -1 || m.getSequence() == sequence)) {
                    it.remove();
                    return (T) m;
                }
            }
            throw new AssertionError();
        }
    }

    /** Runs the main looper (and its clock) and opens the screen window when the app asks for it. */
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
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
