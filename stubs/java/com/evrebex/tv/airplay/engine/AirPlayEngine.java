// Stand-in for the AirPlay engine inside libairplay-android.so: the server, announcement and streams, driven by stubs/native/airplay-android.c.
package com.evrebex.tv.airplay.engine;

import com.evrebex.tv.airplay.AirtunesDataFormat;
import com.evrebex.tv.airplay.IAirPlayServicePublisher;
import com.evrebex.tv.airplay.beans.AirPlayDeviceDescriptor;
import com.evrebex.tv.airplay.beans.MirrorConfig;
import com.evrebex.tv.airplay.services.IAirPlayService;
import com.evrebex.tv.airplay.services.IAirPlayServiceFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One AirPlay receiver: listens on a TCP port, announces it through the publisher as the airplay
 * and airtunes services, and serves each sender connection with the service the factory gives for
 * the sender's IP (the session id). Teardown and destroyService follow when the connection closes.
 *
 * Stream format (both ways): packets of a 4-byte big-endian length, then that many bytes, the first
 * of which is the kind. Sender to receiver:
 *   1 codec      u16 spsLength, sps, u16 ppsLength, pps (parameter sets without start codes)
 *   2 video      i64 pts, then NAL units each prefixed by its u32 length (AVCC)
 *   3 audio fmt  u8 type (AirtunesDataFormat.TYPE_*), u8 channels, i32 sampleRate, u8 bitsPerSample, i32 frameSize
 *   4 audio      i64 timestamp, then one encoded audio packet
 *   5 play url   f32 start position (fraction of the duration), then the URL in UTF-8
 *   6 stop url
 *   7 playback info request
 *   8 rate       i32 player status (PlayerStatus: 1 pause, 2 play)
 *   9 seek       i32 position in ms
 * Receiver to sender:
 *   0x81 playback info  i32 duration, i32 position, i32 cache percentage, i32 status
 *   0x82 key frame request
 *   0x83 mirror config  i32 width, i32 height, u8 refresh rate (sent once the service exists)
 * Video handed to the service is Annex-B: SPS and PPS get a start code, NAL lengths become start codes.
 */
public class AirPlayEngine {
    public static final String SERVICE_AIRPLAY = "__service_airplay__";
    public static final String SERVICE_AIRTUNES = "__service_airtunes__";

    private static final long WITHOUT_VIDEO = 0x01;
    private static final long WITH_AUTH = 0x02 | 0x04 | 0x08;
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private AirPlayDeviceDescriptor descriptor;
    private final IAirPlayServiceFactory factory;
    private final IAirPlayServicePublisher publisher;
    private final int connectionLimit;
    private final long flag;

    private ServerSocket serverSocket;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public AirPlayEngine(AirPlayDeviceDescriptor descriptor, IAirPlayServiceFactory factory,
                         IAirPlayServicePublisher publisher, int connectionLimit, long flag) {
        this.descriptor = descriptor;
        this.factory = factory;
        this.publisher = publisher;
        this.connectionLimit = connectionLimit;
        this.flag = flag;
    }

    public synchronized boolean start() {
        if (serverSocket != null) {
            return true;
        }
        try {
            serverSocket = bind(descriptor.getMinPort(), descriptor.getMaxPort());
        } catch (IOException e) {
            return false;
        }
        final ServerSocket server = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(server);
            }
        }, "airplay-accept-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return announce(descriptor);
    }

    /** Binds the first free port in [min, max]; with no range set, any free port. */
    private static ServerSocket bind(int min, int max) throws IOException {
        if (min <= 0) {
            return new ServerSocket(0);
        }
        IOException last = null;
        for (int port = min; port <= Math.max(min, max); port++) {
            try {
                return new ServerSocket(port);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        publisher.remove(SERVICE_AIRPLAY);
        publisher.remove(SERVICE_AIRTUNES);
        closeQuietly(serverSocket);
        serverSocket = null;
        closeAll();
    }

    public void release() {
        stop();
    }

    /** Publishes (again) both services for the given descriptor on the listening port. */
    public synchronized boolean announce(AirPlayDeviceDescriptor desc) {
        descriptor = desc;
        if (serverSocket == null) {
            return false;
        }
        int port = serverSocket.getLocalPort();
        String deviceId = formatMac(desc.getMac(), ":");
        boolean video = (flag & WITHOUT_VIDEO) == 0;
        boolean auth = (flag & WITH_AUTH) != 0;

        HashMap<String, String> airplay = new HashMap<>();
        airplay.put("deviceid", deviceId);
        // Bit 0 video, bit 7 screen mirroring, the rest photo, audio and HTTP live streams.
        airplay.put("features", String.format("0x%X", video ? 0x5A7FFFF7L : 0x5A7FFF76L));
        airplay.put("model", "AppleTV3,2");
        airplay.put("srcvers", "220.68");
        airplay.put("pi", desc.getUuid() == null ? "" : desc.getUuid());
        airplay.put("pw", auth ? "1" : "0");
        airplay.put("vv", "2");
        boolean ok = publisher.publish(SERVICE_AIRPLAY, "_airplay._tcp", desc.getDeviceName(), port, airplay);

        HashMap<String, String> airtunes = new HashMap<>();
        airtunes.put("ch", "2");
        airtunes.put("cn", "0,1,2,3");
        airtunes.put("et", "0,3,5");
        airtunes.put("md", "0,1,2");
        airtunes.put("pw", auth ? "true" : "false");
        airtunes.put("sr", "44100");
        airtunes.put("ss", "16");
        airtunes.put("tp", "UDP");
        airtunes.put("vs", "220.68");
        airtunes.put("am", "AppleTV3,2");
        ok &= publisher.publish(SERVICE_AIRTUNES, "_raop._tcp",
                formatMac(desc.getMac(), "") + "@" + desc.getDeviceName(), port, airtunes);
        return ok;
    }

    public void requestKeyFrame(String connectionId) {
        Connection c = connectionId == null ? null : connections.get(connectionId);
        if (c != null) {
            c.reply(0x82, new byte[0]);
        }
    }

    public void closeConnection(String connectionId) {
        Connection c = connectionId == null ? null : connections.get(connectionId);
        if (c != null) {
            closeQuietly(c.socket);
        }
    }

    public void closeAll() {
        for (Connection c : connections.values()) {
            closeQuietly(c.socket);
        }
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            if (connections.size() >= connectionLimit) {
                closeQuietly(socket);
                continue;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "airplay-conn-" + socket.getInetAddress().getHostAddress());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) {
        String sessionId = socket.getInetAddress().getHostAddress();
        Connection c = new Connection(socket);
        try {
            c.out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The factory may block until the app has made room for the session; null refuses it.
            IAirPlayService service = factory.createService(sessionId);
            if (service == null) {
                return;
            }
            c.service = service;
            connections.put(sessionId, c);
            MirrorConfig config = service.getMirrorConfig(sessionId);
            if (config != null) {
                c.reply(0x83, ByteBuffer.allocate(9).putInt(config.getVideoWidth())
                        .putInt(config.getVideoHeight()).put(config.getRefreshRate()).array());
            }
            while (true) {
                int length = in.readInt();
                byte[] packet = new byte[length];
                in.readFully(packet);
                handle(c, sessionId, ByteBuffer.wrap(packet));
            }
        } catch (EOFException e) {
            // the sender closed the connection
        } catch (IOException e) {
            // closed by closeConnection, stop or the network
        } finally {
            closeQuietly(socket);
            if (c.service != null) {
                connections.remove(sessionId, c);
                if (c.mirroring) {
                    c.service.teardownMirrorService();
                }
                if (c.airtunes) {
                    c.service.tearDownAirtunesService();
                }
                factory.destroyService(sessionId);
            }
        }
    }

    private void handle(Connection c, String sessionId, ByteBuffer p) {
        IAirPlayService service = c.service;
        int kind = p.get() & 0xff;
        switch (kind) {
            case 1: {
                byte[] sps = new byte[p.getShort() & 0xffff];
                p.get(sps);
                byte[] pps = new byte[p.getShort() & 0xffff];
                p.get(pps);
                if (!c.mirroring) {
                    c.mirroring = true;
                    service.setupMirrorService();
                }
                service.handleCodec(withStartCode(sps), withStartCode(pps));
                break;
            }
            case 2: {
                long pts = p.getLong();
                if (c.mirroring) {
                    service.handleMirrorPacket(toAnnexB(p.slice()), pts);
                }
                break;
            }
            case 3: {
                AirtunesDataFormat format = new AirtunesDataFormat();
                setField(format, "type", p.get() & 0xff);
                setField(format, "channel", p.get() & 0xff);
                setField(format, "sampleRate", p.getInt());
                setField(format, "bitsPerSample", p.get() & 0xff);
                setField(format, "frameSize", p.getInt());
                c.airtunes = true;
                service.setupAirtunesService(format);
                break;
            }
            case 4: {
                long ts = p.getLong();
                if (c.airtunes) {
                    service.handleAirtunesPacket(p.slice(), ts);
                }
                break;
            }
            case 5: {
                float position = p.getFloat();
                byte[] url = new byte[p.remaining()];
                p.get(url);
                service.openVideo(new String(url, StandardCharsets.UTF_8), position);
                break;
            }
            case 6:
                service.closeVideo();
                break;
            case 7:
                c.reply(0x81, ByteBuffer.allocate(16).putInt(service.getVideoPlayerDuration())
                        .putInt(service.getVideoPlayerPosition()).putInt(service.getVideoPlayerCachePercentage())
                        .putInt(service.getVideoPlayerStatus()).array());
                break;
            case 8:
                service.setVideoPlayerStatus(p.getInt());
                break;
            case 9:
                service.videoPlayerSeekTo(p.getInt());
                break;
            default:
                break;
        }
    }

    private static ByteBuffer withStartCode(byte[] nal) {
        ByteBuffer b = ByteBuffer.allocate(START_CODE.length + nal.length);
        b.put(START_CODE).put(nal);
        b.flip();
        return b;
    }

    /** Turns length-prefixed NAL units into start-code-prefixed ones, in place. */
    private static ByteBuffer toAnnexB(ByteBuffer avcc) {
        int pos = avcc.position();
        while (avcc.limit() - pos >= 4) {
            int nalLength = avcc.getInt(pos);
            for (int i = 0; i < START_CODE.length; i++) {
                avcc.put(pos + i, START_CODE[i]);
            }
            pos += 4 + nalLength;
        }
        return avcc;
    }

    private static void setField(AirtunesDataFormat format, String name, int value) {
        try {
            Field f = AirtunesDataFormat.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(format, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String formatMac(int[] mac, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; mac != null && i < mac.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", mac[i] & 0xff));
        }
        return sb.toString();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static final class Connection {
        final Socket socket;
        DataOutputStream out;
        IAirPlayService service;
        boolean mirroring;
        boolean airtunes;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void reply(int kind, byte[] body) {
            try {
                synchronized (this) {
                    out.writeInt(body.length + 1);
                    out.writeByte(kind);
                    out.write(body);
                    out.flush();
                }
            } catch (IOException ignored) {
                // the read loop sees the broken connection
            }
        }
    }
}
