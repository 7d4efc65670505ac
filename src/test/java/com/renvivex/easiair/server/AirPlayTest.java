package com.renvivex.easiair.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.protocol.airplay.AirplayState;
import com.renvivex.easiair.protocol.airplay.BonjourResponse;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.AirPlayHelper;
import com.renvivex.easiair.server.view.MainPopupView;
import com.renvivex.screensharepro.server.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A sender on a loopback address asks for the AirPlay info over the command server, then talks to
 * the AirPlay engine stand-in on the published port: mirroring with audio, and URL video.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {
    private static final byte[] SPS = {0x67, 0x42, 0, 0x1e};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    private final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private Socket command;
    private Socket airplay;
    private DataOutputStream toEngine;
    private Subscriber opener;
    private ActivityController<ScreenActivity> screen;
    private Application app;

    /** Stands in for the overlay (MainPopupView): opens the screen window and starts the AirPlay server. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        opener = (event, args) -> {
            if (event.equals(MainPopupView.START_SCREEN_ACTION)) {
                new Handler(Looper.getMainLooper()).post(() -> ScreenActivity.start(app,
                        (Message) args[0], (String) args[1], (Boolean) args[2]));
            }
        };
        EventBus.getInstance().register(opener);
        ResponseSender.getInstance().openSocket();
        waitFor(() -> ResponseSender.getInstance().getPort() > 0);
        AirPlayHelper.getInstance().startServer();
    }

    @After
    public void tearDown() throws Exception {
        AirPlayHelper.getInstance().stopServer();
        EventBus.getInstance().unregister(opener);
        if (airplay != null) airplay.close();
        if (command != null) command.close();
        ResponseSender.getInstance().release();
    }

    @Test
    public void bonjourRequestIsAnsweredWithThePublishedPortAndNames() throws Exception {
        BonjourResponse info = bonjour("127.0.0.2");
        assertEquals(1, info.getResultType());
        assertTrue(info.getPort() > 0);
        assertEquals("SWST", info.getAirplayName());
        String deviceId = new JSONObject(info.getAirplayTxt()).getString("deviceid");
        assertEquals(deviceId.replace(":", "") + "@SWST", info.getAirtunesName());
    }

    @Test
    public void mirroringOpensTheWindowFeedsVideoAndAudioDecodersAndClosesWithState() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", recorder(decoded));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", recorder(played));
        connectEngine("127.0.0.3");
        assertEquals(1, expect(AirplayState.class, 104).getState());
        ViewGroup container = screen.get().findViewById(R.id.surface_container);
        packet(1, ByteBuffer.allocate(4 + SPS.length + PPS.length).putShort((short) SPS.length).put(SPS)
                .putShort((short) PPS.length).put(PPS).array());
        waitFor(() -> container.getChildCount() > 0 && container.getChildAt(0) instanceof TextureView);
        TextureView texture = (TextureView) container.getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        byte[] idr = {0x65, (byte) 0x88, (byte) 0x84, 0x21};
        packet(2, ByteBuffer.allocate(8 + 4 + idr.length).putLong(1000).putInt(idr.length).put(idr).array());
        waitFor(() -> decoded.stream().anyMatch(d -> d.length == 4 + idr.length && d[4] == idr[0] && d[3] == 1));
        assertTrue(decoded.stream().anyMatch(d -> d.length == 4 + SPS.length && d[4] == SPS[0]));
        packet(3, ByteBuffer.allocate(11).put((byte) 0).put((byte) 2).putInt(44100).put((byte) 16).putInt(480).array());
        byte[] eld = new byte[24];
        Arrays.fill(eld, (byte) 0x5a);
        waitFor(() -> { // the first packets may come before the decoder runs
            packet(4, ByteBuffer.allocate(8 + eld.length).putLong(1000).put(eld).array());
            return played.stream().anyMatch(d -> Arrays.equals(d, eld));
        });

        airplay.close();
        assertEquals(2, expect(AirplayState.class, 104).getState());
        assertEquals(3, expect(AirplayState.class, 104).getState());
        waitFor(() -> screen.get().isFinishing());
    }

    @Test
    public void urlVideoPlaysReportsItsPositionAndCloses() throws Exception {
        String url = "http://127.0.0.4:8080/clip.mp4"; // the shadow player serves it: 60 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        connectEngine("127.0.0.4");
        byte[] link = url.getBytes(StandardCharsets.UTF_8);
        packet(5, ByteBuffer.allocate(4 + link.length).putFloat(0.5f).put(link).array());
        int[] info = playbackInfo(i -> i[3] == 2 && i[1] >= 30000);
        assertEquals(60000, info[0]);
        assertTrue(screen.get().findViewById(R.id.player_view).isShown());

        packet(6, new byte[0]);
        playbackInfo(i -> i[3] == 4);
        airplay.close();
        waitFor(() -> screen.get().isFinishing());
    }

    /** A codec that keeps what the app's decoders feed it. */
    private static ShadowMediaCodec.CodecConfig recorder(List<byte[]> into) {
        return new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> {
            byte[] data = new byte[in.remaining()];
            in.get(data);
            into.add(data);
        });
    }

    /** Asks for the playback info (7) until the reply (duration, position, cache, status) matches. */
    private int[] playbackInfo(Predicate<int[]> until) {
        int[][] last = new int[1][];
        waitFor(() -> {
            packet(7, new byte[0]);
            ByteBuffer reply = expect(ByteBuffer.class, 0x81);
            last[0] = new int[]{reply.getInt(), reply.getInt(), reply.getInt(), reply.getInt()};
            return until.test(last[0]);
        });
        return last[0];
    }

    /** Asks for the AirPlay info from ip, connects to the engine port from there and waits for the window. */
    private void connectEngine(String ip) throws Exception {
        int port = bonjour(ip).getPort();
        airplay = new Socket();
        airplay.bind(new InetSocketAddress(ip, 0));
        airplay.connect(new InetSocketAddress("127.0.0.1", port));
        toEngine = new DataOutputStream(airplay.getOutputStream());
        read(new DataInputStream(airplay.getInputStream()), false);
        ByteBuffer config = expect(ByteBuffer.class, 0x83);
        assertEquals(1920, config.getInt());
        assertEquals(1080, config.getInt());
        assertTrue(screen.get().findViewById(R.id.surface_container).isShown());
    }

    private BonjourResponse bonjour(String ip) throws Exception {
        command = new Socket();
        command.bind(new InetSocketAddress(ip, 0));
        command.connect(new InetSocketAddress("127.0.0.1", ResponseSender.getInstance().getPort()));
        read(new DataInputStream(command.getInputStream()), true);
        Message request = new Message();
        request.buildBaseMessage((byte) 5, (byte) 1, 3);
        request.setVersion((byte) 10);
        command.getOutputStream().write(SWSTProtocolSdk.frameToBuffer(request));
        BonjourResponse info = expect(BonjourResponse.class, 101);
        assertEquals(3, info.getSequence());
        return info;
    }

    private void packet(int kind, byte[] body) {
        try {
            toEngine.writeInt(body.length + 1);
            toEngine.writeByte(kind);
            toEngine.write(body);
            toEngine.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads command replies (Messages) or engine packets (body after the kind byte) into replies. */
    private void read(DataInputStream in, boolean commands) {
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    int length = in.readInt();
                    byte[] frame = new byte[commands ? 4 + 16 + length : length];
                    if (commands) {
                        ByteBuffer.wrap(frame).putInt(length);
                        in.readFully(frame, 4, frame.length - 4);
                        for (Message reply : SWSTProtocolSdk.bufferToFrame("sender", frame)) replies.add(reply);
                    } else {
                        in.readFully(frame);
                        replies.add(ByteBuffer.wrap(frame));
                    }
                }
            } catch (Exception closed) {
                // the socket is closed at the end of the test
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The next reply of that class with that command id (or engine packet kind). */
    private <T> T expect(Class<T> type, int id) {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Iterator<Object> it = replies.iterator(); it.hasNext(); ) {
                Object r = it.next();
                boolean match = r instanceof Message ? ((Message) r).getCommandId() == (byte) id
                        : r instanceof ByteBuffer && (((ByteBuffer) r).get(0) & 0xff) == id;
                if (type.isInstance(r) && match) {
                    it.remove();
                    found[0] = r instanceof ByteBuffer ? ((ByteBuffer) r).position(1) : r;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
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
