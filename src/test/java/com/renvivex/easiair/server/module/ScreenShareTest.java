/*
 * Registers fake H.264 and AAC decoders with ShadowMediaCodec and an AudioTrack listener, so bytes
 * a sender writes to the video and audio ports can be followed into the decoder and out to
 * playback. Senders open share windows through the command port. The tests check window layout as
 * shares come and go, the UDP tap sent back when touch passback is on, and the PPT controls.
 * startShare fires the surface callback before waiting for the share reply. The fixed 960x540dp
 * landscape qualifiers keep the half and quarter sizes predictable.
 */
package com.renvivex.easiair.server.module;

import static com.renvivex.easiair.server.SenderClient.message;
import static com.renvivex.easiair.server.SenderClient.share;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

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
import com.renvivex.easiair.server.SenderClient;
import com.renvivex.easiair.server.net2.ChannelManager;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.net2.AudioServer;
import com.renvivex.easiair.server.net2.UdpClient;
import com.renvivex.easiair.server.util.ScreenHelper;
import com.renvivex.easiair.server.view.RemoteTouchView;
import com.renvivex.screensharepro.server.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /**
     * Both lists are filled from codec and playback threads and read by the test thread, so they
     * are copy-on-write.
     */
    private final List<byte[]> decoderInput = new CopyOnWriteArrayList<>();
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private final SenderClient.Screens screens = new SenderClient.Screens(10);

    @Before
    public void setUp() {
        // The video decoder records each input buffer and copies it to the output unchanged.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {
                    byte[] data = new byte[in.remaining()];
                    in.get(data);
                    decoderInput.add(data);
                    out.put(data);
                }));
        // The audio decoder copies input straight to output, so what reaches the AudioTrack is
        // what the decoder was fed.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        screens.openCommandPort();
    }

    @After
    public void tearDown() throws Exception {
        ScreenHelper.getInstance().clearAll();
        screens.close();
        ResponseSender.getInstance().release();
        ChannelManager.getInstance().release();
        AudioServer.getInstance().release();
        UdpClient.getInstance().stop();
    }

    @Test
    public void shareOpensWindowAndFramesReachTheDecoder() throws Exception {
        SenderClient sender = new SenderClient("127.0.0.2", screens);
        ScreenShareResponse started = startShare(sender);
        assertEquals(1, started.getResultType());
        WindowSize size = sender.expect(6, 105, -1);
        assertTrue(size.getScreenWidth() > 0 && size.getScreenHeight() > 0);

        try (Socket video = SenderClient.connect("127.0.0.2", started.getVideoPort(), 0)) {
            DataOutputStream out = new DataOutputStream(video.getOutputStream());
            // Frames go out as a 4-byte length, a 4-byte timestamp (0, 40, 80) and the bytes, the
            // same framing the desktop test reads back.
            for (int i = 0; i < H264.length; i++) {
                out.writeInt(H264[i].length);
                out.writeInt(40 * i);
                out.write(H264[i]);
            }
            out.flush();
            // Three frames were written, so three decoder inputs are awaited.
            screens.waitFor(() -> decoderInput.size() == 3);
        }
        // The slice reaching the decoder equals what was sent, which shows frames are neither
        // split nor merged.
        assertArrayEquals(H264[2], decoderInput.get(2));
        try (Socket audio = SenderClient.connect("127.0.0.2", started.getAudioPort(), 0)) {
            DataOutputStream out = new DataOutputStream(audio.getOutputStream());
            // Sends a frame every 100 ms, with timestamps 0, 23, 46 and so on, until something
            // plays or 50 tries (about five seconds) pass, since playback may start some time
            // after the connection.
            for (int i = 0; played.isEmpty() && i < 50; i++) {
                out.writeInt(AAC.length);
                out.writeInt(23 * i);
                out.write(AAC);
                out.flush();
                Thread.sleep(100);
            }
            // AAC is 11 bytes and its ADTS header takes the first 7, so bytes 7 to 10 are the 4
            // payload bytes; seeing only those played shows the header is removed before decoding.
            assertArrayEquals(Arrays.copyOfRange(AAC, 7, 11), played.get(0));
        }

        // Closing from the TV side sends the sender a 103 of type 1 and finishes the share
        // activity.
        screens.screen.get().findViewById(R.id.close_imageView).performClick();
        assertEquals(1, ((CloseBaseResponse) sender.expect(6, 103, -1)).getType());
        screens.waitFor(() -> screens.screen.get().isFinishing());
    }

    @Test
    public void windowsSplitInHalvesThenQuartersAndAFifthIsRefused() throws Exception {
        for (int i = 2; i <= 6; i++) {
            new SenderClient("127.0.0." + i, screens).send(i == 4 ? message(new ScreenShareRequest(), 7, 2, i) : share(i));
            // Expected windows per round: i = 2, 3, 4, 5, 6 gives 1, 2, 3, 4, 4, so the sixth
            // address gets no window.
            int windows = Math.min(i - 1, 4);
            screens.waitFor(() -> ScreenHelper.getInstance().getScreenCount() == windows);
            // With two windows, the first takes the left half and the second the right.
            if (windows == 2) {
                assertEquals(Gravity.LEFT, layout(0).gravity);
                assertEquals(Gravity.RIGHT, layout(1).gravity);
            }
        }
        assertEquals(-101, ((BaseResponse) screens.senders.get(4).expect(6, 102, 6)).getResultType());
        showSurfaces();
        Point display = new Point();
        screens.screen.get().getWindowManager().getDefaultDisplay().getSize(display);
        int[] gravities = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT};
        assertEquals(4, ScreenHelper.getInstance().getScreenCount());
        // The first share shows as a PptScreenPresenter, and the type 7 request at index 2 as a
        // PlaceholderModule.
        assertTrue(ScreenHelper.getInstance().getScreen(0) instanceof PptScreenPresenter);
        assertTrue(ScreenHelper.getInstance().getScreen(2) instanceof PlaceholderModule);
        for (int i = 0; i < 4; i++) {
            // Each accepted sender gets its 102 reply under sequence i + 2, on type 7 for the
            // third sender and type 6 for the rest.
            screens.senders.get(i).expect(i == 2 ? 7 : 6, 102, i + 2);
            FrameLayout.LayoutParams params = layout(i);
            // Each quarter is half the display width and half its height, placed in the corner
            // order listed in gravities.
            assertEquals(display.x / 2, params.width);
            assertEquals(display.y / 2, params.height);
            assertEquals(gravities[i], params.gravity);
        }

        // The fourth sender closes its share (type 6, command 3) and the third closes its type 7
        // request, leaving two windows.
        screens.senders.get(3).send(message(new Message(), 6, 3, 7));
        screens.senders.get(2).send(message(new Message(), 7, 3, 8));
        screens.waitFor(() -> ScreenHelper.getInstance().getScreenCount() == 2);
        assertEquals(Gravity.LEFT, layout(0).gravity);
        assertEquals(Gravity.RIGHT, layout(1).gravity);
        // With two windows, each is half the display wide and the full display high.
        assertEquals(display.x / 2, layout(1).width);
        assertEquals(display.y, layout(1).height);
    }

    /**
     * Assumes the screen view sits in a FrameLayout; any other parent would fail the cast.
     */
    private static FrameLayout.LayoutParams layout(int index) {
        return (FrameLayout.LayoutParams) ScreenHelper.getInstance().getScreen(index).getView().getLayoutParams();
    }

    @Test
    public void touchBackSendsATapToTheSendersUdpPort() throws Exception {
        SenderClient sender = new SenderClient("127.0.0.2", screens);
        startShare(sender);
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            // Toggle 1 turns touch passback on; the TV then asks this sender for a remote-control
            // port with type 3 command 1.
            TouchPassBack touch = message(new TouchPassBack(), 6, 6, 9);
            touch.setToggle(1);
            sender.send(touch);
            sender.expect(3, 1, -1);
            // The test answers as the sender would, giving its own UDP socket's port, and only
            // then does the TV confirm passback with 106.
            RemoteControlResponse port = message(new RemoteControlResponse(), 3, 101, 1);
            port.setResultType(1);
            port.setPort(udp.getLocalPort());
            sender.send(port);
            assertEquals(1, ((BaseResponse) sender.expect(6, 106, 9)).getResultType());

            // The touch view is the second child of surface_container.
            RemoteTouchView view = (RemoteTouchView) ((FrameLayout) screens.screen.get()
                    .findViewById(R.id.surface_container)).getChildAt(1);
            long now = SystemClock.uptimeMillis();
            // A down and an up at (30, 20), 50 ms apart, make a tap.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 20, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, 20, 0));
            // Advances the main looper clock by a second so any delayed work from the tap runs
            // before the packet is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            udp.setSoTimeout(5000);
            udp.receive(packet);
            // bufferToFrame can return several frames; the tap is the first.
            UdpPoint tap = (UdpPoint) SWSTProtocolSdk.bufferToFrame("udp",
                    Arrays.copyOf(packet.getData(), packet.getLength()))[0];
            assertEquals(26, tap.getCommandId());
            // X is scaled into 0..65535 by the view width; for example, 30 on a 300-pixel view
            // gives 6553.5, checked within 1.
            assertEquals(30f / view.getWidth() * 65535, tap.getX(), 1);
        }
    }

    @Test
    public void pptModeShowsControlsAndNextIsSentBack() throws Exception {
        SenderClient sender = new SenderClient("127.0.0.2", screens);
        startShare(sender);
        // Goes full screen before PPT mode is reported.
        screens.screen.get().findViewById(R.id.full_screen_imageView).performClick();
        PptStatusMessage ppt = message(new PptStatusMessage(), 6, 9, 6);
        ppt.setPptMode(true);
        sender.send(ppt);
        View next = screens.screen.get().findViewById(R.id.ppt_forward_imageView);
        // The forward button appears once the PPT status is handled; the guide page shows too, and
        // the close button is hidden.
        screens.waitFor(() -> next.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screens.screen.get().findViewById(R.id.ppt_guide_page).getVisibility());
        assertEquals(View.GONE, screens.screen.get().findViewById(R.id.close_imageView).getVisibility());
        next.performClick();
        // Pressing forward sends the sender a 110 with operate 2.
        assertEquals(2, ((PptOperateMessage) sender.expect(6, 110, -1)).getOperate());
    }

    /** The sender shares (sequence 5); the window opens and shows; the reply to the request. */
    private <T extends Message> T startShare(SenderClient sender) throws Exception {
        sender.send(share(5));
        showSurfaces();
        return sender.expect(6, 102, 5);
    }

    /** Robolectric draws no TextureView, so the platform's "surface available" call is made here. */
    private void showSurfaces() {
        // Waits for both the share activity and its first window, since either may still be on its
        // way.
        screens.waitFor(() -> screens.screen != null && ScreenHelper.getInstance().getScreenCount() > 0);
        for (int i = 0; i < ScreenHelper.getInstance().getScreenCount(); i++) {
            TextureView view = ScreenHelper.getInstance().getScreen(i).getView().findViewById(R.id.textureView);
            // The callback gets a 16x16 size, the size of the test picture.
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 16);
        }
    }

    private static byte[] hex(String s) {
        // The 01 prefix keeps leading zero bytes and stops a sign byte from being added, and it is
        // cut off again: hex("0a") parses 010a as 266, toByteArray gives {0x01, 0x0a}, and the
        // copy keeps {0x0a}.
        return Arrays.copyOfRange(new BigInteger("01" + s, 16).toByteArray(), 1, 1 + s.length() / 2);
    }
}
