package com.renvivex.easiair.server.module;

import static com.renvivex.easiair.server.SenderClient.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.CloseBaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.protocol.WindowSize;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlRequest;
import com.renvivex.easiair.protocol.remotecontrol.RemoteControlResponse;
import com.renvivex.easiair.protocol.remotecontrol.UdpPoint;
import com.renvivex.easiair.protocol.remotedesktop.RemoteDesktopResponse;
import com.renvivex.easiair.protocol.screen.ScreenShareRequest;
import com.renvivex.easiair.protocol.webrtc.Candidate;
import com.renvivex.easiair.protocol.webrtc.Sdp;
import com.renvivex.easiair.server.SenderClient;
import com.renvivex.easiair.server.net2.DataReceiver;
import com.renvivex.easiair.server.net2.MirroringManager;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.service.ScreenMirroringService;
import com.renvivex.easiair.server.util.ConnectionManager;
import com.renvivex.easiair.server.util.ScreenHelper;
import com.renvivex.easiair.server.util.ScreenMirroringHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Senders on loopback addresses share their screen over WebRTC (10), control the TV (3) and watch
 * its desktop (4) through the command server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSessionsTest {

    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.2\r\ns=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n"
            + "a=mid:0\r\na=sendonly\r\na=rtcp-mux\r\na=rtpmap:96 H264/90000\r\n";

    private final SenderClient.Screens screens = new SenderClient.Screens(10);
    private final Application app = screens.app;

    @Before
    public void setUp() {
        screens.openCommandPort();
    }

    @After
    public void tearDown() throws Exception {
        ScreenHelper.getInstance().clearAll();
        ConnectionManager.getInstance().disconnectAll();
        ScreenMirroringHelper.getInstance().stopOtherDevices();
        screens.close();
        ResponseSender.getInstance().release();
        DataReceiver.getInstance().release();
        MirroringManager.getInstance().stop();
    }

    @Test
    public void offerIsAnsweredWithSdpAndLoopbackCandidateInAShareWindow() throws Exception {
        SenderClient sender = new SenderClient("127.0.0.2", screens);
        sender.send(message(new ScreenShareRequest(), 10, 1, 3));
        // 1 is the success result here; the refusals below come back as -101 and -100.
        assertEquals(1, ((BaseResponse) sender.expect(10, 101, -1)).getResultType());
        // The window is added asynchronously, so the count is polled.
        screens.waitFor(() -> ScreenHelper.getInstance().getScreenCount() == 1);
        assertTrue(ScreenHelper.getInstance().getScreen(0) instanceof ScreenShareModule);
        assertTrue(((WindowSize) sender.expect(10, 105, -1)).getScreenWidth() > 0);

        Sdp offer = message(new Sdp(), 10, 3, 4);
        // The offer goes out as type 1 and the answer is expected back as type 2.
        offer.setType(1);
        offer.setSdp(OFFER);
        sender.send(offer);
        Sdp answer = sender.expect(10, 103, -1);
        assertEquals(2, answer.getType());
        assertTrue(answer.getSdp(), answer.getSdp().contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"));
        assertTrue(answer.getSdp().contains("a=mid:0\r\na=recvonly\r\na=rtcp-mux\r\na=rtpmap:96 H264/90000"));
        Candidate candidate = sender.expect(10, 104, -1);
        assertEquals("0", candidate.getSdpMid());
        assertTrue(candidate.getCandidate(), candidate.getCandidate().matches("candidate:1 1 udp \\d+ 127.0.0.1 \\d+ typ host.*"));

        // Command 2 on type 10 ends the share: the window list empties and the share activity
        // finishes.
        sender.send(message(new Message(), 10, 2, 5));
        screens.waitFor(() -> ScreenHelper.getInstance().getScreenCount() == 0 && screens.screen.get().isFinishing());
    }

    @Test
    public void controllerGetsThePortAndItsTapIsInjectedASecondIsRefused() throws Exception {
        try (DatagramSocket uinput = new DatagramSocket(new InetSocketAddress("127.0.0.1", 6060));
             DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            SenderClient sender = new SenderClient("127.0.0.2", screens);
            RemoteControlRequest request = message(new RemoteControlRequest(), 3, 1, 4);
            sender.send(request);
            RemoteControlResponse response = sender.expect(3, 101, -1);
            assertEquals(1, response.getResultType());

            UdpPoint tap = message(new UdpPoint(), 3, 26, 5);
            // Coordinates use a 0..65535 range: 32767.5 / 65535 = 0.5 gives half the screen width,
            // and 65535 / 65535 = 1 gives the full height, as the expected events below show.
            tap.setX(32767.5f);
            tap.setY(65535);
            byte[] datagram = SWSTProtocolSdk.frameToBuffer(tap);
            udp.send(new DatagramPacket(datagram, datagram.length, new InetSocketAddress("127.0.0.1", response.getPort())));
            // A missing event fails the receive after five seconds instead of hanging the test.
            uinput.setSoTimeout(5000);
            int[][] events = new int[4][];
            for (int i = 0; i < events.length; i++) {
                // Each event is 8 bytes, read big-endian as a short type, a short code and an int
                // value.
                DatagramPacket packet = new DatagramPacket(new byte[8], 8);
                uinput.receive(packet);
                ByteBuffer event = ByteBuffer.wrap(packet.getData());
                events[i] = new int[]{event.getShort(), event.getShort(), event.getInt()};
            }
            // EV_ABS ABS_X / ABS_Y scaled to the screen, EV_KEY BTN_LEFT down, EV_SYN
            assertArrayEquals(new int[][]{{3, 0, SystemUtil.getScreenWidth() / 2}, {3, 1, SystemUtil.getScreenHeight()},
                    {1, 0x110, 1}, {0, 0, 0}}, events);

            SenderClient second = new SenderClient("127.0.0.3", screens);
            second.send(message(new RemoteControlRequest(), 3, 1, 6));
            assertEquals(-101, ((RemoteControlResponse) second.expect(3, 101, -1)).getResultType());

            // Once the first controller closes with command 2 and gets a 102 of type 1, the second
            // sender's new request succeeds.
            sender.send(message(new Message(), 3, 2, 7));
            assertEquals(1, ((CloseBaseResponse) sender.expect(3, 102, -1)).getType());
            second.send(message(new RemoteControlRequest(), 3, 1, 8));
            assertEquals(1, ((RemoteControlResponse) second.expect(3, 101, -1)).getResultType());
        }
    }

    @Test
    public void desktopIsStreamedToTheReportedPortUntilTheSenderStops() throws Exception {
        SenderClient sender = new SenderClient("127.0.0.2", screens);
        sender.send(message(new Message(), 4, 1, 7));
        screens.waitFor(() -> screens.mirroring != null);
        Intent service = new Intent(app, ScreenMirroringService.class);
        // filterEquals compares action, data, type, class and categories, so the intent's extras
        // do not matter here.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(service::filterEquals));
        // Robolectric records a started service without running it, so the service is created here
        // by hand.
        Robolectric.buildService(ScreenMirroringService.class, service).create();
        Intent capture = shadowOf(screens.mirroring.get()).getNextStartedActivityForResult().intent;
        // Answers the screen-capture request that the mirroring activity started, using the grant
        // from AppHost.
        shadowOf(screens.mirroring.get()).receiveResult(capture, Activity.RESULT_OK, AppHost.projectionGrant());
        RemoteDesktopResponse response = sender.expect(4, 101, -1);
        assertEquals(1, response.getResultType());
        assertTrue(screens.mirroring.get().isFinishing());

        MirroringModule module = ScreenMirroringHelper.getInstance().getMirroringDevices().get(0);
        // An 8-byte frame whose contents only need to come back byte for byte.
        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        try (Socket video = SenderClient.connect("127.0.0.2", response.getVideoPort(), 0)) {
            DataInputStream in = new DataInputStream(video.getInputStream());
            // Pushes the frame on every poll until the socket has bytes to read, so the test does
            // not depend on when the server begins serving the connection.
            screens.waitFor(() -> {
                module.onOutput(frame, frame.length);
                return available(in) > 0;
            });
            // Each frame arrives as a 4-byte length, then a 4-byte field the test skips, then the
            // payload.
            assertEquals(frame.length, in.readInt());
            in.readInt();
            byte[] received = new byte[frame.length];
            in.readFully(received);
            assertArrayEquals(frame, received);

            // Command 3 stops the desktop stream; the reply is 103 and no mirroring module is
            // left.
            sender.send(message(new Message(), 4, 3, 8));
            assertEquals(1, ((CloseBaseResponse) sender.expect(4, 103, -1)).getType());
            assertTrue(ScreenMirroringHelper.getInstance().hasNoMirroringModule());
        }
    }

    @Test
    public void refusedCaptureIsAnsweredWithAnError() throws Exception {
        SenderClient sender = new SenderClient("127.0.0.2", screens);
        sender.send(message(new Message(), 4, 1, 9));
        screens.waitFor(() -> screens.mirroring != null);
        Intent capture = shadowOf(screens.mirroring.get()).getNextStartedActivityForResult().intent;
        // A cancelled capture with no data must be answered with -100 and leave no mirroring
        // module.
        shadowOf(screens.mirroring.get()).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(-100, ((RemoteDesktopResponse) sender.expect(4, 101, -1)).getResultType());
        assertTrue(screens.mirroring.get().isFinishing());
        assertTrue(ScreenMirroringHelper.getInstance().hasNoMirroringModule());
    }

    /**
     * Wraps the checked IOException so the call fits inside the waitFor lambda.
     */
    private static int available(DataInputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
