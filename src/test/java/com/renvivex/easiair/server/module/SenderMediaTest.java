package com.renvivex.easiair.server.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.renvivex.callback.Subscriber;
import com.renvivex.commons.utils.ChecksumUtils;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.SWSTProtocolSdk;
import com.renvivex.easiair.protocol.file.FileUploadRequest;
import com.renvivex.easiair.protocol.image.ImageRotateBase;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.server.activity.ScreenActivity;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.MainPopupView;
import com.renvivex.easiair.server.view.ZoomImageView;
import com.renvivex.screensharepro.server.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * A sender on a loopback address serves files over HTTP and asks for media (8), a photo (9) and a
 * file (11) through the command server; the replies come back on its socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderMediaTest {

    private final Map<String, byte[]> served = new HashMap<>();
    private final LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    private final List<Intent> started = new ArrayList<>();
    private HttpServer http;
    private Socket socket;
    private Subscriber opener;
    private ActivityController<ScreenActivity> screen;
    private Application app;

    /** Stands in for the overlay (MainPopupView), which opens the screen window on this event. */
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
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        EventBus.getInstance().unregister(opener);
        if (socket != null) socket.close();
        if (http != null) http.stop(0);
        ResponseSender.getInstance().release();
    }

    @Test
    public void mediaPlaysReportsAndObeys() throws Exception {
        connect("127.0.0.2");
        String url = "http://127.0.0.2:" + http.getAddress().getPort() + "/movie.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaTransformRequest play = message(new MediaTransformRequest(), 8, 1, 7);
        play.setUri("movie.mp4");
        play.setPort(http.getAddress().getPort());
        play.setType(1);
        play.setName("movie");
        send(play);
        assertEquals(1, ((BaseResponse) expect(8, 101, 7)).getResultType());
        assertNotNull(screen);
        MediaPlayTime time = (MediaPlayTime) expect(8, 102, -1);
        assertEquals("movie.mp4", time.getVideoId());

        send(message(new Message(), 8, 6, 8));
        assertEquals(1, ((BaseResponse) expect(8, 106, 8)).getResultType());
        send(message(new Message(), 8, 7, 9));
        assertEquals(1, ((BaseResponse) expect(8, 107, 9)).getResultType());
        send(message(new Message(), 8, 8, 10));
        waitFor(() -> screen.get().isFinishing());
    }

    @Test
    public void photoIsDownloadedShownAndScaled() throws Exception {
        connect("127.0.0.3");
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        served.put("/pic.png", png.toByteArray());
        // Closing a ParcelFileDescriptor needs java.io opened to Robolectric on JDK 17; Glide reads
        // the file as a stream anyway, so its descriptor loader is left out here.
        Glide.get(app).unregister(File.class, ParcelFileDescriptor.class);

        send(photo("pic.png", 5));
        assertEquals(1, ((BaseResponse) expect(9, 101, 5)).getResultType());
        assertEquals(1, ((BaseResponse) expect(9, 103, 5)).getResultType());
        ZoomImageView view = screen.get().findViewById(R.id.activity_photo_imageView);
        assertNotNull(view.getDrawable());

        ImageScaleBase scale = message(new ImageScaleBase(), 9, 4, 6);
        scale.setImageId("pic.png");
        scale.setCenterX(0.5);
        scale.setCenterY(0.5);
        scale.setScale(2);
        send(scale);
        waitFor(() -> view.getScale() == 2);
        ImageRotateBase rotate = message(new ImageRotateBase(), 9, 5, 7);
        rotate.setImageId("pic.png");
        rotate.setRotateAngle(90);
        send(rotate);
        float[] matrix = new float[9];
        waitFor(() -> {
            view.getImageMatrix().getValues(matrix);
            return matrix[Matrix.MSKEW_X] != 0;
        });

        send(photo("missing.png", 8));
        assertEquals(-100, ((BaseResponse) expect(9, 103, 8)).getResultType());
    }

    @Test
    public void fileIsDownloadedIntoTheFilesFolder() throws Exception {
        connect("127.0.0.4");
        byte[] content = "a file from the sender".getBytes("UTF-8");
        served.put("/doc.txt", content);

        FileUploadRequest upload = upload("doc.txt", content, 3);
        upload.setOpen(1);
        send(upload);
        assertEquals(1, ((BaseResponse) expect(11, 101, 3)).getResultType());
        File[] files = new File(SystemUtil.getFileDir()).listFiles((dir, name) -> name.endsWith("doc.txt"));
        assertEquals(1, files.length);
        assertArrayEquals(content, Files.readAllBytes(files[0].toPath()));
        waitFor(() -> started.stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && files[0].getPath().equals(intent.getData().getPath())));

        // the same md5 again is answered from the files folder, without the sender's server
        served.clear();
        send(upload("doc.txt", content, 5));
        assertEquals(1, ((BaseResponse) expect(11, 101, 5)).getResultType());

        send(upload("..", content, 4));
        assertEquals(-100, ((BaseResponse) expect(11, 101, 4)).getResultType());
    }

    @Test
    public void heldFileStartsAndOpensWhenTheTvAgrees() throws Exception {
        SharedPrefs.putValue("mastering_mode", true);
        DeviceManager.getInstance().addDevice("127.0.0.5", 1, "laptop", (byte) 10);
        connect("127.0.0.5");
        byte[] content = "held until agreed".getBytes("UTF-8");
        served.put("/doc.txt", content);
        FileUploadRequest upload = upload("held.txt", content, 6);
        upload.setOpen(1);
        send(upload);
        waitFor(() -> DeviceManager.getInstance().getDeviceMessage("127.0.0.5", (byte) 11) != null);
        assertTrue(replies.isEmpty());

        DeviceManager.getInstance().onAgreeAuthorized("127.0.0.5",
                DeviceManager.getInstance().getDeviceMessage("127.0.0.5", (byte) 11), "");
        assertEquals(1, ((BaseResponse) expect(11, 103, 6)).getResultType());
        assertEquals(1, ((BaseResponse) expect(11, 101, 6)).getResultType());
        waitFor(() -> started.stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData().getPath().endsWith("held.txt")));
    }

    private ImageShowRequest photo(String uri, int sequence) {
        ImageShowRequest request = message(new ImageShowRequest(), 9, 1, sequence);
        request.setUri(uri);
        request.setPort(http.getAddress().getPort());
        request.setMd5(uri);
        request.setMaxZoomIn(3);
        return request;
    }

    private FileUploadRequest upload(String name, byte[] content, int sequence) throws Exception {
        FileUploadRequest request = message(new FileUploadRequest(), 11, 1, sequence);
        request.setUri("doc.txt");
        request.setPort(http.getAddress().getPort());
        request.setName(name);
        File tmp = File.createTempFile("md5", null);
        Files.write(tmp.toPath(), content);
        request.setMd5(ChecksumUtils.getFileMD5(tmp));
        tmp.delete();
        return request;
    }

    private static <T extends Message> T message(T message, int type, int id, int sequence) {
        message.buildBaseMessage((byte) type, (byte) id, sequence);
        message.setVersion((byte) 10);
        return message;
    }

    /** Serves the files on ip (the sender's address) and connects the sender from there. */
    private void connect(String ip) throws Exception {
        http = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        socket = new Socket();
        socket.bind(new InetSocketAddress(ip, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", ResponseSender.getInstance().getPort()));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    int length = in.readInt();
                    byte[] frame = new byte[4 + 16 + length];
                    ByteBuffer.wrap(frame).putInt(length);
                    in.readFully(frame, 4, frame.length - 4);
                    for (Message reply : SWSTProtocolSdk.bufferToFrame("sender", frame)) {
                        replies.add(reply);
                    }
                }
            } catch (Exception closed) {
                // the socket is closed at the end of the test
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private void send(Message message) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(SWSTProtocolSdk.frameToBuffer(message));
        out.flush();
    }

    /** The reply type/id with that sequence (any sequence when -1). */
    private Message expect(int type, int id, int sequence) {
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
        return found[0];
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
            } else if (intent != null) {
                started.add(intent);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
