// Stand-in for the old Google WebRTC Java API (org.webrtc.PeerConnection): answers an SDP offer and gathers loopback host candidates; no media engine.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offers are parsed into their media sections; the answer accepts each section with the offered
 * codecs, receive-only, with a fresh ICE user fragment and an ECDSA key fingerprint. After the
 * local description is set, one UDP socket per transport is bound on 127.0.0.1 and announced as a
 * host candidate. Observer calls come from this connection's own signaling thread.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public enum BundlePolicy {BALANCED, MAXBUNDLE, MAXCOMPAT}

    public enum RtcpMuxPolicy {NEGOTIATE, REQUIRE}

    public enum ContinualGatheringPolicy {GATHER_ONCE, GATHER_CONTINUALLY}

    public enum KeyType {RSA, ECDSA}

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** One m= section of the remote offer. */
    private static class Section {
        String kind;
        String proto;
        String formats;
        String mid;
        String direction = "sendrecv";
        boolean rtcpMux;
        final List<String> codecLines = new ArrayList<>();
    }

    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor();
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String ufrag = random(4);
    private final String pwd = random(22);
    private SessionDescription remoteDescription;
    private SessionDescription localDescription;
    private List<Section> sections;
    private boolean bundled;
    private IceConnectionState iceState = IceConnectionState.NEW;

    /**
     * The constraints are ignored in this stub, unlike WebRTC, which applies them to the
     * connection.
     */
    PeerConnection(RTCConfiguration config, MediaConstraints constraints, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signaling.execute(new Runnable() {
            @Override
            public void run() {
                // Only a remote offer is accepted here, whereas WebRTC also applies a remote
                // answer to a local offer; this stub never creates offers, so it cannot have one.
                if (sdp.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onSetFailure("only a remote offer can be applied");
                    return;
                }
                List<Section> parsed = parse(sdp.description);
                if (parsed.isEmpty()) {
                    sdpObserver.onSetFailure("offer has no media section");
                    return;
                }
                sections = parsed;
                bundled = config.bundlePolicy == BundlePolicy.MAXBUNDLE || sdp.description.contains("a=group:BUNDLE");
                remoteDescription = sdp;
                observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
                MediaStream stream = new MediaStream("remote");
                for (Section section : sections) {
                    if (!section.direction.equals("sendrecv") && !section.direction.equals("sendonly")) {
                        continue;
                    }
                    if (section.kind.equals("audio")) {
                        // Tracks here carry no media because no media engine runs, unlike WebRTC,
                        // where remote tracks deliver decoded audio and video frames.
                        stream.audioTracks.add(new AudioTrack(section.mid));
                    } else if (section.kind.equals("video")) {
                        stream.videoTracks.add(new VideoTrack(section.mid));
                    } else if (section.kind.equals("application")) {
                        observer.onDataChannel(new DataChannel(section.mid));
                    }
                }
                if (!stream.audioTracks.isEmpty() || !stream.videoTracks.isEmpty()) {
                    observer.onAddStream(stream);
                }
                sdpObserver.onSetSuccess();
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(new Runnable() {
            @Override
            public void run() {
                if (remoteDescription == null) {
                    sdpObserver.onCreateFailure("no remote offer");
                    return;
                }
                try {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer()));
                } catch (Exception e) {
                    sdpObserver.onCreateFailure(e.toString());
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signaling.execute(new Runnable() {
            @Override
            public void run() {
                // Only an answer is accepted as the local description, unlike WebRTC, which also
                // sets local offers.
                if (remoteDescription == null || sdp.type != SessionDescription.Type.ANSWER) {
                    sdpObserver.onSetFailure("only an answer to the remote offer can be set");
                    return;
                }
                localDescription = sdp;
                observer.onSignalingChange(SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                gather();
            }
        });
    }

    public boolean addIceCandidate(final IceCandidate candidate) {
        String[] fields = candidate.sdp.replaceFirst("^a=", "").split(" ");
        // Any well-formed candidate line is queued even before a remote description exists,
        // whereas WebRTC refuses candidates until one is set.
        if (fields.length < 8 || !fields[0].startsWith("candidate:") || !fields[6].equals("typ")) {
            return false;
        }
        signaling.execute(new Runnable() {
            @Override
            public void run() {
                remoteCandidates.add(candidate);
                // ICE goes no further than CHECKING because no connectivity checks are run, so
                // CONNECTED and COMPLETED are never reported, unlike WebRTC.
                if (iceState == IceConnectionState.NEW && !sockets.isEmpty()) {
                    iceState = IceConnectionState.CHECKING;
                    observer.onIceConnectionChange(iceState);
                }
            }
        });
        return true;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void dispose() {
        signaling.shutdownNow();
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
        sockets.clear();
    }

    private void gather() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (int i = 0; i < sections.size(); i++) {
            if (bundled && i > 0) {
                break;
            }
            try {
                // Only a loopback host candidate is gathered and the configured ICE servers go
                // unused, whereas WebRTC gathers on the device's network interfaces and, through
                // STUN or TURN, adds reflexive and relay candidates.
                DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                sockets.add(socket);
                observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i,
                        "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort()
                                + " typ host generation 0 ufrag " + ufrag));
            } catch (Exception e) {
                observer.onIceConnectionChange(IceConnectionState.FAILED);
            }
        }
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    private String answer() throws Exception {
        String fingerprint = fingerprint();
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(Math.abs(new SecureRandom().nextLong()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (bundled) {
            sdp.append("a=group:BUNDLE");
            for (Section section : sections) {
                sdp.append(' ').append(section.mid);
            }
            sdp.append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS\r\n");
        for (Section section : sections) {
            sdp.append("m=").append(section.kind).append(" 9 ").append(section.proto).append(' ')
                    .append(section.formats).append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(ufrag).append("\r\n");
            sdp.append("a=ice-pwd:").append(pwd).append("\r\n");
            sdp.append("a=ice-options:trickle\r\n");
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            sdp.append("a=setup:active\r\n");
            sdp.append("a=mid:").append(section.mid).append("\r\n");
            if (!section.kind.equals("application")) {
                boolean sends = section.direction.equals("sendrecv") || section.direction.equals("sendonly");
                sdp.append(sends ? "a=recvonly" : "a=inactive").append("\r\n");
                if (section.rtcpMux || config.rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE) {
                    sdp.append("a=rtcp-mux\r\n");
                }
            }
            for (String line : section.codecLines) {
                sdp.append(line).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private String fingerprint() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(config.keyType == KeyType.RSA ? "RSA" : "EC");
        // The fingerprint is the SHA-256 of a fresh public key generated for each answer, not of a
        // DTLS certificate held by the connection as in WebRTC.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(generator.generateKeyPair().getPublic().getEncoded());
        StringBuilder text = new StringBuilder();
        for (byte b : digest) {
            if (text.length() > 0) {
                text.append(':');
            }
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    private static List<Section> parse(String description) {
        List<Section> result = new ArrayList<>();
        Section current = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ", 4);
                if (parts.length < 4) {
                    continue;
                }
                current = new Section();
                current.kind = parts[0];
                current.proto = parts[2];
                current.formats = parts[3];
                current.mid = String.valueOf(result.size());
                result.add(current);
            } else if (current != null) {
                if (line.startsWith("a=mid:")) {
                    current.mid = line.substring(6);
                } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                        || line.equals("a=recvonly") || line.equals("a=inactive")) {
                    current.direction = line.substring(2);
                } else if (line.equals("a=rtcp-mux")) {
                    current.rtcpMux = true;
                } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")
                        || line.startsWith("a=rtcp-fb:") || line.startsWith("a=sctpmap:")
                        || line.startsWith("a=sctp-port:")) {
                    current.codecLines.add(line);
                }
            }
        }
        return result;
    }

    private static String random(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(random.nextInt(chars.length())));
        }
        return text.toString();
    }
}
