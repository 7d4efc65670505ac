/*
 * Manages one WebRTC peer connection that answers: a remote offer is set, an answer is created and
 * set locally, and the answer SDP and local ICE candidates are posted on the EventBus tagged with
 * peerId. Most work on the connection, including callbacks from PeerObserver and SdpObserverImpl,
 * is queued on a single-thread executor so it runs one task at a time in submission order. A true
 * closed flag or a null peerConnection turns queued tasks into no-ops, and close() disposes the
 * connection and shuts the executor down. createPeerConnection must be called first; before it,
 * renderers is null and queued tasks find no connection.
 */
package com.renvivex.easiair.server.webrtc;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.handler.ScreenShareSession;
import com.renvivex.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class PeerConnectionClient {
    private static final String TAG = PeerConnectionClient.class.getSimpleName();
    private static final String DTLS_SRTP_KEY_AGREEMENT = "DtlsSrtpKeyAgreement";
    /**
     * Receives connection events on WebRTC's threads and moves most of the ones that touch state
     * onto the executor.
     */
    private final PeerObserver observer = new PeerObserver();
    private String peerId;
    private PeerConnection peerConnection;
    /**
     * Renderers that are attached to the remote video track when a stream arrives; created in
     * createPeerConnection and set to null on close.
     */
    private List<VideoRenderer.Callbacks> renderers;
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;
    private MediaConstraints pcConstraints;
    private MediaConstraints sdpConstraints;
    /**
     * The answer this client created; a second creation is reported as an error, and dispose
     * clears it.
     */
    private volatile SessionDescription localSdp;
    private final SdpObserverImpl sdpObserver = new SdpObserverImpl();
    /**
     * Set by reportError; once it is true, queued tasks skip their work, but the connection stays
     * undisposed until close() runs.
     */
    private volatile boolean closed = false;
    /**
     * One worker thread with an unbounded queue keeps connection calls in order. DiscardPolicy
     * silently drops tasks rejected after shutdown, so calls made after close() has run do
     * nothing.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Builds the connection with an empty ICE server list, all media bundled on one transport with
     * RTCP multiplexed, and continual candidate gathering. It then keeps answer constraints that
     * ask to receive both audio and video. Runs on the caller's thread, not on the executor.
     */
    public void createPeerConnection() {
        renderers = new ArrayList<VideoRenderer.Callbacks>();
        // create peerConnection
        List<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        // Enable DTLS.
        pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT, "true"));
        // Uses the shared factory from PeerFactory, which is created on first use; observer
        // receives every later connection event.
        peerConnection = PeerFactory.getInstance().getFactory().
                createPeerConnection(rtcConfig, pcConstraints, observer);
        // Create SDP constraints.
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    /**
     * Copies the type and description into a fresh SessionDescription and queues
     * setRemoteDescription. The outcome comes back through sdpObserver, whose onSetSuccess only
     * logs while no local description is set.
     */
    public void setRemoteSdp(final SessionDescription sessionDescription) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || closed) {
                    return;
                }
                String sdpDescription = sessionDescription.description;
                Logger.d(TAG, "Set remote SDP.");
                SessionDescription sdp = new SessionDescription(sessionDescription.type, sdpDescription);
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    /**
     * Runs after any earlier setRemoteSdp task; the resulting answer arrives in onCreateSuccess,
     * which sets it locally.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || closed) {
                    return;
                }
                Logger.d(TAG, "PC create ANSWER");
                peerConnection.createAnswer(sdpObserver, sdpConstraints);
            }
        });
    }

    /**
     * Adds candidates received from the remote peer; a call queued after close() has run is
     * dropped by the executor.
     */
    public void addIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || closed) {
                    return;
                }
                peerConnection.addIceCandidate(candidate);
            }
        });
    }


    /**
     * Not queued on the executor. Only renderers present when onAddStream runs get attached to the
     * remote video track, so later additions and removals do not affect a track already set up.
     */
    public void addRenderer(final VideoRenderer.Callbacks renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(final VideoRenderer.Callbacks renderer) {
        renderers.remove(renderer);
    }

    /**
     * Logs the error and sets closed, which stops queued tasks from using the connection; it
     * neither disposes the connection nor posts anything.
     */
    private void reportError(String errorDescription) {
        Logger.f(TAG, "Peerconnection error: " + errorDescription);
        closed = true;
    }

    /**
     * Queued rather than run directly, so tasks already submitted finish first; shutdown then
     * makes the executor drop anything submitted later.
     */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                disposeConnection();
                executor.shutdown();
            }
        });
    }

    /**
     * Works only once onAddStream has stored an audio track; before that the call has no effect
     * and is not remembered.
     */
    public void setAudioEnabled(final boolean enable) {
        if (remoteAudioTrack != null) {
            remoteAudioTrack.setEnabled(enable);
        }
    }

    private void disposeConnection() {
            Logger.d(TAG, "Closing peer connection.");
            localSdp = null;
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            renderers = null;
            Logger.d(TAG, "Closing peer connection done.");
    }

    private class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Queued so candidates are posted in order with other work, each as an
            // ACTION_RESPONSE_CANDIDATE event for peerId that carries the candidate.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    EventBus.getInstance().post(new Event(ScreenShareSession.ACTION_RESPONSE_CANDIDATE,
                            peerId), candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            Logger.d(TAG, "onIceCandidatesRemoved");
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Logger.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "IceConnectionState: " + newState);
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Logger.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Logger.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || closed) {
                        return;
                    }
                    // Accepts at most one audio track and one video track; a stream with more is
                    // an error, which sets closed and leaves the tracks unset.
                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        reportError("Weird-looking stream: " + stream);
                        return;
                    }
                    Logger.d(TAG, "onAddStream: " + stream.videoTracks.size());
                    if (stream.audioTracks.size() == 1) {
                        remoteAudioTrack = stream.audioTracks.get(0);
                    }
                    if (stream.videoTracks.size() == 1) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        remoteVideoTrack.setEnabled(true);
                        // Wraps each registered renderer so remote frames are drawn to it.
                        for (VideoRenderer.Callbacks r : renderers) {
                            remoteVideoTrack.addRenderer(new VideoRenderer(r));
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only the video reference is cleared; remoteAudioTrack keeps its last value.
                    remoteVideoTrack = null;
                }
            });
        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            Logger.d(TAG, "New Data channel " + dc.label());
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private class SdpObserverImpl implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription desc) {
            Logger.d(TAG, "onCreateSuccess");
            // localSdp is set once per connection, so a second successful create is reported as an
            // error instead of replacing the answer.
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            String sdpDescription = desc.description;
            final SessionDescription sdp = new SessionDescription(desc.type, sdpDescription);
            // Stored before the queued setLocalDescription so that onSetSuccess can post its
            // description.
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || closed) {
                        return;
                    }
                    Logger.d(TAG, "Set local SDP from " + sdp.type);
                    peerConnection.setLocalDescription(sdpObserver, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            Logger.d(TAG, "onSetSuccess");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || closed) {
                        return;
                    }
                    // A set local description means the answer has just been applied, so its SDP
                    // text goes out as ACTION_RESPONSE_SDP for peerId; otherwise the success was
                    // for the remote offer.
                    if (peerConnection.getLocalDescription() != null) {
                        Logger.d(TAG, "Local SDP set succesfully");
                        EventBus.getInstance().post(new Event(ScreenShareSession.ACTION_RESPONSE_SDP,
                                peerId), localSdp.description);
                    } else {
                        Logger.d(TAG, "Remote SDP set succesfully");
                    }
                }
            });
        }

        /**
         * Create and set failures run on WebRTC's thread and only mark the client closed.
         */
        @Override
        public void onCreateFailure(String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
