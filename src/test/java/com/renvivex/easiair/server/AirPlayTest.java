/*
 * Drives the AirPlay path as a sender would. From a loopback address it sends a type 5, id 1
 * command and gets a BonjourResponse with the engine port and names, then connects to that port
 * and sends packets framed as a 4-byte length covering a kind byte plus body. Engine replies come
 * back as ByteBuffers picked by kind, and command replies of type 5, id 104 carry the
 * AirplayState. Shadow codecs record what the decoders are fed, the shadow media player serves the
 * URL, and Screens opens the windows the app asks for while waiting. setUp opens the command port
 * before starting the AirPlay server; tearDown stops that server, closes all senders and releases
 * the command server.
 */
package com.renvivex.easiair.server;

import static com.renvivex.easiair.server.SenderClient.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.airplay.AirplayState;
import com.renvivex.easiair.protocol.airplay.BonjourResponse;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.AirPlayHelper;
import com.renvivex.screensharepro.server.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A sender on a loopback address asks for the AirPlay info over the command server, then talks to
 * the AirPlay engine stand-in on the published port: mirroring with audio, and URL video.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {
    private static final byte[] SPS = {0x67, 0x42, 0, 0x1e};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /**
     * 10 ms of sleep between looper steps lets the app's threads run while a test waits.
     */
    private final SenderClient.Screens screens = new SenderClient.Screens(10);
    /**
     * Filled by the recording codecs from the decoder threads while the test reads, hence
     * copy-on-write.
     */
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private SenderClient command;
    private SenderClient airplay;
    private DataOutputStream toEngine;

    /** Opens the command port with the overlay's stand-in and starts the AirPlay server. */
    @Before
    public void setUp() {
        screens.openCommandPort();
        AirPlayHelper.getInstance().startServer();
    }

    @After
    public void tearDown() throws Exception {
        AirPlayHelper.getInstance().stopServer();
        screens.close();
        ResponseSender.getInstance().release();
    }

    @Test
    public void bonjourRequestIsAnsweredWithThePublishedPortAndNames() throws Exception {
        BonjourResponse info = bonjour("127.0.0.2");
        // The sequence 3 is checked inside bonjour; here the reply must report result 1, a
        // positive port and the fixed name.
        assertEquals(1, info.getResultType());
        assertTrue(info.getPort() > 0);
        assertEquals("SWST", info.getAirplayName());
        String deviceId = new JSONObject(info.getAirplayTxt()).getString("deviceid");
        // The airtunes name is the TXT record's deviceid with its colons removed, followed by
        // @SWST.
        assertEquals(deviceId.replace(":", "") + "@SWST", info.getAirtunesName());
    }

    @Test
    public void mirroringOpensTheWindowFeedsVideoAndAudioDecodersAndClosesWithState() throws Exception {
        // Registers recording codecs for both MIME types, so whatever the app's decoders queue
        // ends up in decoded and played.
        ShadowMediaCodec.addDecoder("video/avc", recorder(decoded));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", recorder(played));
        connectEngine("127.0.0.3");
        // Connecting the engine sends state 1 on the command socket; closing it later gives 2 and
        // then 3, in that order.
        assertEquals(1, ((AirplayState) command.expect(5, 104, -1)).getState());
        ViewGroup container = screens.screen.get().findViewById(R.id.surface_container);
        // Kind 1 body: each of the two byte tables with a 2-byte length in front, 2 + 4 + 2 + 4 =
        // 12 bytes here.
        packet(1, ByteBuffer.allocate(4 + SPS.length + PPS.length).putShort((short) SPS.length).put(SPS)
                .putShort((short) PPS.length).put(PPS).array());
        screens.waitFor(() -> container.getChildCount() > 0 && container.getChildAt(0) instanceof TextureView);
        TextureView texture = (TextureView) container.getChildAt(0);
        // The TextureView only appears after that packet; calling its listener directly lets the
        // test decide when the surface exists, at 1920 by 1080.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        byte[] idr = {0x65, (byte) 0x88, (byte) 0x84, 0x21};
        // Kind 2 body: an 8-byte long (1000), the frame length as an int, then the frame.
        packet(2, ByteBuffer.allocate(8 + 4 + idr.length).putLong(1000).putInt(idr.length).put(idr).array());
        // The decoder input holds four bytes before the frame, the fourth of them 1, so it is 4 +
        // 4 = 8 bytes long and byte 4 is the frame's first byte.
        screens.waitFor(() -> decoded.stream().anyMatch(d -> d.length == 4 + idr.length && d[4] == idr[0] && d[3] == 1));
        // The first table from packet 1 reaches the decoder in the same form, behind its own
        // four-byte prefix.
        assertTrue(decoded.stream().anyMatch(d -> d.length == 4 + SPS.length && d[4] == SPS[0]));
        // Kind 3 body of 11 bytes: two single bytes, an int, a byte and an int, sent once before
        // any audio.
        packet(3, ByteBuffer.allocate(11).put((byte) 0).put((byte) 2).putInt(44100).put((byte) 16).putInt(480).array());
        byte[] eld = new byte[24];
        Arrays.fill(eld, (byte) 0x5a);
        screens.waitFor(() -> { // the first packets may come before the decoder runs
            // Kind 4 body: an 8-byte long (1000) then 24 filler bytes, resent on every poll until
            // the audio codec has received exactly those bytes.
            packet(4, ByteBuffer.allocate(8 + eld.length).putLong(1000).put(eld).array());
            return played.stream().anyMatch(d -> Arrays.equals(d, eld));
        });

        // Closing the engine socket is what ends mirroring: the two remaining states follow and
        // the screen activity finishes.
        airplay.socket.close();
        assertEquals(2, ((AirplayState) command.expect(5, 104, -1)).getState());
        assertEquals(3, ((AirplayState) command.expect(5, 104, -1)).getState());
        screens.waitFor(() -> screens.screen.get().isFinishing());
    }

    @Test
    public void urlVideoPlaysReportsItsPositionAndCloses() throws Exception {
        String url = "http://127.0.0.4:8080/clip.mp4"; // the shadow player serves it: 60 s
        // Gives that URL a duration of 60000 ms in the shadow player, with 0 as the second
        // argument.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        connectEngine("127.0.0.4");
        byte[] link = url.getBytes(StandardCharsets.UTF_8);
        // Kind 5 body: a float (0.5) then the URL bytes; the wait then looks for status 2 and a
        // position of at least 30000 ms, half the duration.
        packet(5, ByteBuffer.allocate(4 + link.length).putFloat(0.5f).put(link).array());
        int[] info = playbackInfo(i -> i[3] == 2 && i[1] >= 30000);
        assertEquals(60000, info[0]);
        assertTrue(screens.screen.get().findViewById(R.id.player_view).isShown());
        SeekBar bar = screens.screen.get().findViewById(R.id.media_controller);
        // The seek bar uses the same millisecond scale, so its progress must reach 30000 too.
        screens.waitFor(() -> bar.getProgress() >= 30000);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar); // a tap on the thumb, no drag: playback stays where it is
        seek.onStopTrackingTouch(bar);
        // The position is read again after the tap and must not have dropped below 30000.
        assertTrue(playbackInfo(i -> true)[1] >= 30000);

        // Kind 6 with an empty body; status 4 is then polled for before the engine socket closes
        // and the window finishes.
        packet(6, new byte[0]);
        playbackInfo(i -> i[3] == 4);
        airplay.socket.close();
        screens.waitFor(() -> screens.screen.get().isFinishing());
    }

    /** A codec that keeps what the app's decoders feed it. */
    private static ShadowMediaCodec.CodecConfig recorder(List<byte[]> into) {
        // 100000 is passed for both buffer sizes; the callback copies only the readable bytes of
        // each input buffer, from its position to its limit.
        return new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> {
            byte[] data = new byte[in.remaining()];
            in.get(data);
            into.add(data);
        });
    }

    /** Asks for the playback info (7) until the reply (duration, position, cache, status) matches. */
    private int[] playbackInfo(Predicate<int[]> until) {
        // A one-element array so the lambda can hand back the last reply it parsed.
        int[][] last = new int[1][];
        screens.waitFor(() -> {
            // Each poll sends a kind 7 request and takes the next 0x81 reply, reading four ints
            // from just after the kind byte.
            packet(7, new byte[0]);
            ByteBuffer reply = airplay.packet(0x81);
            last[0] = new int[]{reply.getInt(), reply.getInt(), reply.getInt(), reply.getInt()};
            return until.test(last[0]);
        });
        return last[0];
    }

    /** Asks for the AirPlay info from ip, connects to the engine port from there and waits for the window. */
    private void connectEngine(String ip) throws Exception {
        int port = bonjour(ip).getPort();
        airplay = new SenderClient(ip, port, false, screens);
        toEngine = new DataOutputStream(airplay.socket.getOutputStream());
        // The engine's first packet, kind 0x83, must report 1920 and 1080, and by then the screen
        // window must show its surface container.
        ByteBuffer config = airplay.packet(0x83);
        assertEquals(1920, config.getInt());
        assertEquals(1080, config.getInt());
        assertTrue(screens.screen.get().findViewById(R.id.surface_container).isShown());
    }

    private BonjourResponse bonjour(String ip) throws Exception {
        // A new command sender is made on each call and replaces command; earlier ones stay open
        // in screens until tearDown closes them.
        command = new SenderClient(ip, screens);
        // Type 5, id 1 with sequence 3; the answer is type 5, id 101 and must carry the same
        // sequence.
        command.send(message(new Message(), 5, 1, 3));
        BonjourResponse info = command.expect(5, 101, -1);
        assertEquals(3, info.getSequence());
        return info;
    }

    private void packet(int kind, byte[] body) {
        try {
            // The length covers the kind byte plus the body, so an empty body goes out with length
            // 1.
            toEngine.writeInt(body.length + 1);
            toEngine.writeByte(kind);
            toEngine.write(body);
            toEngine.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
