/*
 * Drives the command server end to end over real loopback sockets. setUp opens the ResponseSender
 * socket, waits for its listener to report the port, then asks the event bus for a PIN, which the
 * handlers post back to the view subscriber. Each test connects from its own 127.0.0.x address, so
 * DeviceManager entries from different tests don't collide, sends a ConnectRequest built by
 * sendConnect and reads the replies in order. Bus events land in a bounded queue that next()
 * drains until the wanted action appears. tearDown removes the listener and releases the server so
 * the next test opens a fresh one.
 */
package com.renvivex.easiair.server.net2;

import static com.renvivex.easiair.server.SenderClient.connect;
import static com.renvivex.easiair.server.SenderClient.read;
import static com.renvivex.easiair.server.SenderClient.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.connect.ActiveState;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.easiair.protocol.connect.ConnectResponse;
import com.renvivex.easiair.server.connection.StatusListener;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.pinlib.PINManager;

import io.netty.channel.Channel;
import io.netty.handler.timeout.IdleStateEvent;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app as it starts: a sender connects to the command server with the PIN, is answered, heartbeats, goes away. */
@RunWith(RobolectricTestRunner.class)
public class CommandServerTest {
    private final EventBus bus = EventBus.getInstance();
    /**
     * Capacity 100: add() throws IllegalStateException once 100 events sit unread, so events are
     * drained by next() as tests go.
     */
    private final BlockingQueue<Object[]> events = new ArrayBlockingQueue<>(100);
    /** What the views get from the handlers (send2): the action, then its arguments. */
    private final Subscriber view = new Subscriber() {
        @Override
        public void onEvent(Event action, Object... extras) {
            // Flattens the event into one array: slot 0 holds the action string and the extras
            // follow, so event[1] is the first extra (the PIN for ACTION_GET_PIN_NUM).
            Object[] event = new Object[extras.length + 1];
            event[0] = action.getAction();
            System.arraycopy(extras, 0, event, 1, extras.length);
            events.add(event);
        }
    };
    /**
     * setUp takes the state value reported to this listener as the command port.
     */
    private final StatusListener opened = new StatusListener() {
        @Override
        public void onStateChanged(int state) {
            ports.add(state);
        }
    };
    /**
     * Capacity 1: a second state change before setUp polls would make add throw.
     */
    private final BlockingQueue<Integer> ports = new ArrayBlockingQueue<>(1);
    private int port;
    private String pin;

    @Before
    public void setUp() throws Exception {
        bus.addSubscriber(view);
        // As MainView opens it (listeners left by other tests' views are dropped).
        ResponseSender.getInstance().release();
        ResponseSender.getInstance().setSocketListener(opened);
        ResponseSender.getInstance().openSocket();
        // Unboxing a null poll result throws NullPointerException, so a server that doesn't report
        // within five seconds fails setUp instead of leaving the port unset.
        port = ports.poll(5, TimeUnit.SECONDS);
        pin = requestPin();
    }

    @After
    public void tearDown() {
        // Detached first, so later state changes don't reach this test's one-slot queue.
        ResponseSender.getInstance().removeStatusListener(opened);
        ResponseSender.getInstance().release();
        bus.removeSubscriber(view);
    }

    /** As MainView does once the socket is open: the receiver's address and the command port. */
    private String requestPin() throws InterruptedException {
        // The address goes as an int from ipStringToInt; the PIN comes back asynchronously through
        // the view subscriber.
        bus.post(new Event(ConnectHandler.ACTION_GET_PIN_NUM), SystemUtil.ipStringToInt("127.0.0.1"),
                ResponseSender.getInstance().getPort());
        // Slot 1 is the first extra of the reply, the PIN string.
        return (String) next(ConnectHandler.ACTION_GET_PIN_NUM)[1];
    }

    /**
     * Skips and discards events of other actions. Each poll waits up to five seconds, so there is
     * no overall limit while unrelated events keep arriving; a null poll fails with the action
     * name as the message.
     */
    private Object[] next(String action) throws InterruptedException {
        Object[] event;
        do {
            event = events.poll(5, TimeUnit.SECONDS);
        } while (event != null && !action.equals(event[0]));
        assertNotNull(action, event);
        return event;
    }

    private static ConnectResponse sendConnect(Socket socket, String pin, String name) throws Exception {
        // Sequence 7 is checked again on the response, which shows the server answers with the
        // request's sequence.
        ConnectRequest request = SystemUtil.newMessageOfTypeWithSequence(ConnectRequest.class, 7, (byte) 1, (byte) 1);
        request.setPinCode(pin);
        request.setDeviceName(name);
        request.setDeviceType(3);
        request.setDeviceVersion("1.0");
        send(socket, request);
        ConnectResponse response = (ConnectResponse) read(socket);
        assertEquals(101, response.getCommandId());
        assertEquals(7, response.getSequence());
        return response;
    }

    /**
     * Joins each message as type/id separated by spaces; a heartbeat echo with type 0 and id 0
     * gives "0/0". trim drops the trailing space.
     */
    private static String ids(Message... messages) {
        StringBuilder ids = new StringBuilder();
        for (Message message : messages) {
            ids.append(message.getCommandType()).append('/').append(message.getCommandId()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void rightPinConnectsAndTheViewsHearOfIt() throws Exception {
        try (Socket socket = connect("127.0.0.2", port, 5000)) {
            assertEquals(1, sendConnect(socket, pin, "Laptop").getResultType());
            // After an accepted connect the server sends three more messages, checked by type/id
            // in arrival order.
            Message count = read(socket), lock = read(socket), active = read(socket);
            assertEquals("1/106 1/110 1/109", ids(count, lock, active));
            // The licence servers are out of reach: the receiver is not activated.
            assertEquals(0, ((ActiveState) active).getActivated());
            assertEquals("Laptop", next(ConnectHandler.ACTION_CONNECT_REQUEST)[1]);
        }
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        try (Socket socket = connect("127.0.0.3", port, 5000)) {
            ConnectResponse response = sendConnect(socket, "0000000000", "Phone");
            assertEquals(-100, response.getResultType());
            assertEquals("pin code error", response.getFailReason());
        }
        // A refused sender is not registered under its address.
        assertNull(DeviceManager.getInstance().getDevice("127.0.0.3"));
    }

    @Test
    public void heartbeatIsEchoedAndAClosedSenderIsRemoved() throws Exception {
        // Not in try-with-resources because the test closes it partway through to cause the
        // disconnect.
        Socket socket = connect("127.0.0.4", port, 5000);
        sendConnect(socket, pin, "Tablet");
        // Drains the three messages that follow an accepted connect, so the next read is the
        // heartbeat's echo.
        read(socket);
        read(socket);
        read(socket);
        assertNotNull(DeviceManager.getInstance().getDevice("127.0.0.4"));
        // Sent with sequence 5, but the echo comes back with sequence 0.
        send(socket, SystemUtil.newMessageWithBase(5, (byte) 0, (byte) 0));
        Message echo = read(socket);
        assertEquals("0/0", ids(echo));
        assertEquals(0, echo.getSequence());

        socket.close();
        Object[] gone = next(ConnectHandler.ACTION_CLIENT_DISCONNECT);
        // The disconnect event carries the address, the device name and a flag, compared as one
        // joined string.
        assertEquals("127.0.0.4 Tablet true", gone[1] + " " + gone[2] + " " + gone[3]);
        assertNull(DeviceManager.getInstance().getDevice("127.0.0.4"));
    }

    @Test
    public void aSenderKeptAliveOutlastsTheIdleTimeoutUntilItStopsAskingForIt() throws Exception {
        try (Socket socket = connect("127.0.0.5", port, 5000)) {
            sendConnect(socket, pin, "Phone");
            read(socket);
            read(socket);
            read(socket);
            // 1/7 keeps the sender alive; the heartbeat's echo shows the request was handled.
            send(socket, SystemUtil.newMessageWithBase(1, (byte) 1, (byte) 7));
            send(socket, SystemUtil.newMessageWithBase(2, (byte) 0, (byte) 0));
            read(socket);
            // An idle event while keep-alive is requested; the following heartbeat still gets its
            // echo, so the channel stayed open.
            idle("127.0.0.5");
            send(socket, SystemUtil.newMessageWithBase(3, (byte) 0, (byte) 0));
            assertEquals("0/0", ids(read(socket)));

            // After 1/8 is handled (shown by the echo that follows), the same idle event closes
            // the connection and read returns -1 at end of stream.
            send(socket, SystemUtil.newMessageWithBase(4, (byte) 1, (byte) 8));
            send(socket, SystemUtil.newMessageWithBase(5, (byte) 0, (byte) 0));
            read(socket);
            idle("127.0.0.5");
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    /** What the server's idle handler raises when the sender has sent nothing for a while. */
    private static void idle(String ip) throws Exception {
        // Reads ResponseSender's private channels map by reflection and looks the channel up by
        // the sender's address; if that address has no channel, get returns null and the call
        // throws.
        Field channels = ResponseSender.class.getDeclaredField("channels");
        channels.setAccessible(true);
        ((Map<String, Channel>) channels.get(ResponseSender.getInstance())).get(ip).pipeline()
                .fireUserEventTriggered(IdleStateEvent.FIRST_READER_IDLE_STATE_EVENT);
    }

    @Test
    public void pinParsesBackToAddressAndPortInBothModes() throws Exception {
        int sender = SystemUtil.ipStringToInt("127.0.0.2");
        Map<String, Integer> decimal = PINManager.parseCode(pin, sender);
        // Hex mode is global to PINManager, so the finally block puts it back for the other tests.
        PINManager.setHexMode(true);
        try {
            // A fresh PIN is requested after the switch so that it is issued in hex form.
            String hexPin = requestPin();
            Map<String, Integer> hex = PINManager.parseCode(hexPin, sender);
            for (Map<String, Integer> parsed : new Map[] {decimal, hex}) {
                assertEquals("127.0.0.1", SystemUtil.intToIp(parsed.get("ip")));
                assertEquals(port, (int) parsed.get("port"));
            }
        } finally {
            PINManager.setHexMode(false);
        }
    }
}
