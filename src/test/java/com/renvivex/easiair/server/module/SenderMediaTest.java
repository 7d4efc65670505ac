/*
 * Each test starts a JDK HttpServer on the sender's loopback address, which serves the served map
 * by request path and answers anything else with 404. It then connects a SenderClient from that
 * same address. Requests carry only the server's port and a relative uri, so the TV has to fetch
 * from the sender's address. Replies come back on the sender's socket and are matched by type,
 * command and sequence. The tests cover player control and seeking, photo scale and rotate, file
 * download with md5 reuse and name checks, and a held upload that waits for the TV's agreement in
 * mastering mode.
 */
package com.renvivex.easiair.server.module;

import static com.renvivex.easiair.server.SenderClient.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.ParcelFileDescriptor;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.renvivex.commons.utils.ChecksumUtils;
import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.file.FileUploadRequest;
import com.renvivex.easiair.protocol.image.ImageRotateBase;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.easiair.protocol.media.MediaPlayTime;
import com.renvivex.easiair.protocol.media.MediaTransformRequest;
import com.renvivex.easiair.server.SenderClient;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.easiair.server.view.ZoomImageView;
import com.renvivex.screensharepro.server.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A sender on a loopback address serves files over HTTP and asks for media (8), a photo (9) and a
 * file (11) through the command server; the replies come back on its socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderMediaTest {

    /**
     * Maps request path to body; clearing it makes later downloads from the sender answer 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private final SenderClient.Screens screens = new SenderClient.Screens(10);
    private HttpServer http;
    /**
     * Both are set by connect, which every test calls first.
     */
    private SenderClient sender;

    @Before
    public void setUp() {
        screens.openCommandPort();
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity through pause, stop and destroy before the next test.
        if (screens.screen != null) screens.screen.pause().stop().destroy();
        screens.close();
        // Stops at once, without waiting for open exchanges.
        if (http != null) http.stop(0);
        ResponseSender.getInstance().release();
    }

    @Test
    public void mediaPlaysReportsAndObeys() throws Exception {
        connect("127.0.0.2");
        String url = "http://127.0.0.2:" + http.getAddress().getPort() + "/movie.mp4";
        // The registered URL must match the one the TV builds from the sender's address, port and
        // uri; the media reports 60000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaTransformRequest play = message(new MediaTransformRequest(), 8, 1, 7);
        play.setUri("movie.mp4");
        play.setPort(http.getAddress().getPort());
        play.setType(1);
        play.setName("movie");
        sender.send(play);
        assertEquals(1, ((BaseResponse) sender.expect(8, 101, 7)).getResultType());
        assertNotNull(screens.screen);
        // The time report names the video by its uri.
        MediaPlayTime time = (MediaPlayTime) sender.expect(8, 102, -1);
        assertEquals("movie.mp4", time.getVideoId());
        // A drag of the progress bar seeks, and the thumb stays where it was dropped.
        SeekBar bar = screens.screen.get().findViewById(R.id.media_controller);
        // The bar's maximum follows the 60000 ms duration once the player is prepared.
        screens.waitFor(() -> bar.getMax() == 60000);
        bar.setProgress(30000);
        // setProgress alone does not report a user change, so the listener is called with fromUser
        // true, as a drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals(30000, bar.getProgress());

        // Commands 6 and 7 are answered with 106 and 107 under the same sequence; command 8 closes
        // the player.
        sender.send(message(new Message(), 8, 6, 8));
        assertEquals(1, ((BaseResponse) sender.expect(8, 106, 8)).getResultType());
        sender.send(message(new Message(), 8, 7, 9));
        assertEquals(1, ((BaseResponse) sender.expect(8, 107, 9)).getResultType());
        sender.send(message(new Message(), 8, 8, 10));
        screens.waitFor(() -> screens.screen.get().isFinishing());
    }

    @Test
    public void photoIsDownloadedShownAndScaled() throws Exception {
        connect("127.0.0.3");
        // A 40x30 image, encoded as PNG and served as /pic.png.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        served.put("/pic.png", png.toByteArray());
        // Closing a ParcelFileDescriptor needs java.io opened to Robolectric on JDK 17; Glide reads
        // the file as a stream anyway, so its descriptor loader is left out here.
        Glide.get(screens.app).unregister(File.class, ParcelFileDescriptor.class);

        // One request gets two replies, 101 and then 103, both under sequence 5.
        sender.send(photo("pic.png", 5));
        assertEquals(1, ((BaseResponse) sender.expect(9, 101, 5)).getResultType());
        assertEquals(1, ((BaseResponse) sender.expect(9, 103, 5)).getResultType());
        ZoomImageView view = screens.screen.get().findViewById(R.id.activity_photo_imageView);
        assertNotNull(view.getDrawable());

        ImageScaleBase scale = message(new ImageScaleBase(), 9, 4, 6);
        scale.setImageId("pic.png");
        scale.setCenterX(0.5);
        scale.setCenterY(0.5);
        // Scales by 2 about the centre; the view's scale is polled until it reaches 2.
        scale.setScale(2);
        sender.send(scale);
        screens.waitFor(() -> view.getScale() == 2);
        ImageRotateBase rotate = message(new ImageRotateBase(), 9, 5, 7);
        rotate.setImageId("pic.png");
        rotate.setRotateAngle(90);
        sender.send(rotate);
        float[] matrix = new float[9];
        // A 90-degree turn puts the sine in the skew slots of the matrix, so a nonzero MSKEW_X
        // shows the rotation was applied.
        screens.waitFor(() -> {
            view.getImageMatrix().getValues(matrix);
            return matrix[Matrix.MSKEW_X] != 0;
        });

        // No such path on the server gives 404, which comes back as a 103 with -100.
        sender.send(photo("missing.png", 8));
        assertEquals(-100, ((BaseResponse) sender.expect(9, 103, 8)).getResultType());
    }

    @Test
    public void fileIsDownloadedIntoTheFilesFolder() throws Exception {
        connect("127.0.0.4");
        byte[] content = "a file from the sender".getBytes("UTF-8");
        served.put("/doc.txt", content);

        // Open 1 asks the TV to open the file once it is saved, which shows up as an ACTION_VIEW
        // intent on its path.
        FileUploadRequest upload = upload("doc.txt", content, 3);
        upload.setOpen(1);
        sender.send(upload);
        assertEquals(1, ((BaseResponse) sender.expect(11, 101, 3)).getResultType());
        // Matches on the end of the name, since the saved file may carry a prefix.
        File[] files = new File(SystemUtil.getFileDir()).listFiles((dir, name) -> name.endsWith("doc.txt"));
        assertEquals(1, files.length);
        assertArrayEquals(content, Files.readAllBytes(files[0].toPath()));
        screens.waitFor(() -> screens.started.stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && files[0].getPath().equals(intent.getData().getPath())));

        // the same md5 again is answered from the files folder, without the sender's server
        served.clear();
        sender.send(upload("doc.txt", content, 5));
        assertEquals(1, ((BaseResponse) sender.expect(11, 101, 5)).getResultType());

        // A name of .. is refused with -100.
        sender.send(upload("..", content, 4));
        assertEquals(-100, ((BaseResponse) sender.expect(11, 101, 4)).getResultType());
    }

    @Test
    public void heldFileStartsAndOpensWhenTheTvAgrees() throws Exception {
        // In mastering mode, an upload from a registered device is held until the TV agrees.
        SharedPrefs.putValue("mastering_mode", true);
        DeviceManager.getInstance().addDevice("127.0.0.5", 1, "laptop", (byte) 10);
        connect("127.0.0.5");
        byte[] content = "held until agreed".getBytes("UTF-8");
        served.put("/doc.txt", content);
        FileUploadRequest upload = upload("held.txt", content, 6);
        upload.setOpen(1);
        sender.send(upload);
        // The upload is held: the message is stored for the device under type 11, and no reply has
        // gone out yet.
        screens.waitFor(() -> DeviceManager.getInstance().getDeviceMessage("127.0.0.5", (byte) 11) != null);
        assertTrue(sender.replies.isEmpty());

        // Agreeing sends 103 and then 101 under sequence 6, and the file opens under the name
        // held.txt.
        DeviceManager.getInstance().onAgreeAuthorized("127.0.0.5",
                DeviceManager.getInstance().getDeviceMessage("127.0.0.5", (byte) 11), "");
        assertEquals(1, ((BaseResponse) sender.expect(11, 103, 6)).getResultType());
        assertEquals(1, ((BaseResponse) sender.expect(11, 101, 6)).getResultType());
        screens.waitFor(() -> screens.started.stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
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
        // The uri is always doc.txt and only the name changes, so held.txt is downloaded from
        // /doc.txt and saved under its own name.
        request.setUri("doc.txt");
        request.setPort(http.getAddress().getPort());
        request.setName(name);
        // The md5 is taken from a temporary copy of the content, which is then removed, so it
        // matches what the server serves.
        File tmp = File.createTempFile("md5", null);
        Files.write(tmp.toPath(), content);
        request.setMd5(ChecksumUtils.getFileMD5(tmp));
        tmp.delete();
        return request;
    }

    /** Serves the files on ip (the sender's address) and connects the sender from there. */
    private void connect(String ip) throws Exception {
        // Port 0 takes a free port, and backlog 0 the system default.
        http = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            byte[] sent = body == null ? "not found".getBytes("UTF-8") : body;
            // The length is sent before the body, so the 404 text is counted the same way as a
            // served file.
            exchange.sendResponseHeaders(body == null ? 404 : 200, sent.length);
            exchange.getResponseBody().write(sent);
            exchange.close();
        });
        http.start();
        // The sender connects from the same address, so files are fetched from where its commands
        // come from.
        sender = new SenderClient(ip, screens);
    }
}
