/*
 * Stand-in for WebRTC (org.webrtc), whose native library cannot load on the JVM: SDP and candidates are
 * opaque strings made here, and data channels carry their bytes through the replacement server's byte
 * relay on loopback (see PeerConnection). Only the members the app calls.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One peer connection. The offering side names a relay session in its SDP ("a=x-relay-session:ID"); the
 * answer repeats it. Once both descriptions are set, each data channel opens a websocket to
 * {nibi.apiBaseUrl}relay/{session}-{channel id}, where the replacement server's relay pairs it with the other
 * peer's channel of the same id. One made-up candidate is gathered after each local description, so the
 * app's signalling runs as it would. State lives on the factory's signaling thread, where observers are called.
 */
public class PeerConnection {
    /** SDP flavours. */
    public enum SdpSemantics { UNIFIED_PLAN }

    /** Bundle policies. */
    public enum BundlePolicy { BALANCED, MAXBUNDLE }

    /** RTCP multiplexing policies. */
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    /** Which candidates to gather. */
    public enum IceTransportsType { RELAY, ALL }

    /** Candidate gathering progress. */
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /** ICE connectivity; the stand-in does not report it. */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    /** Overall connection state. */
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /** Offer/answer state. */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /** A STUN or TURN server; the stand-in contacts none. */
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        /** Builds an {@link IceServer}. */
        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** Connection settings. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public int iceCandidatePoolSize;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Connection events. */
    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidateError(IceCandidateErrorEvent event);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onConnectionChange(PeerConnectionState state);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    private static final String SESSION_LINE = "a=x-relay-session:";

    private final PeerConnectionFactory factory;
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<DataChannel> channels = new ArrayList<>();
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private String session;
    private String localCandidateType;
    private String remoteCandidateType;
    private boolean gathered;
    private boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
    }

    /** A channel paired with the other peer's channel of the same id (as negotiated channels are). */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, init.id);
        post(() -> {
            if (closed) return;
            channels.add(channel);
            if (state != PeerConnectionState.NEW) channel.connect(factory.relayClient, relayUrl(channel));
        });
        return channel;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("The peer connection is closed.");
                return;
            }
            if (session == null) session = UUID.randomUUID().toString();
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("There is no remote offer to answer.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            boolean offer = description.type == SessionDescription.Type.OFFER;
            boolean allowed = offer
                    ? signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER
                    : signalingState == SignalingState.HAVE_REMOTE_OFFER;
            if (!allowed || session == null || !session.equals(sessionOf(description))) {
                sdpObserver.onSetFailure("The local description does not fit the state " + signalingState + ".");
                return;
            }
            localDescription = description;
            changeSignaling(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gather();
            connectWhenReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            boolean offer = description.type == SessionDescription.Type.OFFER;
            boolean allowed = offer
                    ? signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER
                    : signalingState == SignalingState.HAVE_LOCAL_OFFER;
            String named = sessionOf(description);
            if (!allowed || named == null || (session != null && !session.equals(named))) {
                sdpObserver.onSetFailure("The remote description does not fit the state " + signalingState + ".");
                return;
            }
            session = named;
            remoteDescription = description;
            changeSignaling(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            connectWhenReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> remoteCandidateType = typeOf(candidate.sdp));
        return true;
    }

    /** Gathers again after the next local description. */
    public void restartIce() {
        post(() -> {
            if (closed) return;
            gathered = false;
            observer.onRenegotiationNeeded();
        });
    }

    /** Once connected: the transport, its selected pair and the pair's candidates, by their standard names. */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            if (state == PeerConnectionState.CONNECTED) {
                stats.put("T01", new RTCStats("transport", "T01", Map.of("selectedCandidatePairId", "CP01")));
                stats.put("CP01", new RTCStats("candidate-pair", "CP01", Map.of(
                        "localCandidateId", "CL01", "remoteCandidateId", "CR01",
                        "state", "succeeded", "nominated", true)));
                stats.put("CL01", new RTCStats("local-candidate", "CL01", Map.of("candidateType", localCandidateType)));
                if (remoteCandidateType != null) {
                    stats.put("CR01", new RTCStats("remote-candidate", "CR01",
                            Map.of("candidateType", remoteCandidateType)));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    /** Frees the connection; with nothing native here, that is closing it. */
    public void dispose() {
        close();
    }

    public void close() {
        post(() -> {
            if (closed) return;
            closed = true;
            signalingState = SignalingState.CLOSED;
            for (DataChannel channel : channels) channel.close();
        });
    }

    /** Called by a channel whose relay socket opened. */
    void channelOpened() {
        post(() -> changeState(PeerConnectionState.CONNECTED));
    }

    /** Called by a channel whose relay socket closed or failed without a local close. */
    void channelLost() {
        post(() -> changeState(PeerConnectionState.FAILED));
    }

    private void post(Runnable task) {
        factory.signalingThread.execute(task);
    }

    private void gather() {
        if (gathered) return;
        gathered = true;
        localCandidateType = configuration.iceTransportsType == IceTransportsType.RELAY ? "relay" : "host";
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 9 typ " + localCandidateType));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void connectWhenReady() {
        if (state != PeerConnectionState.NEW || signalingState != SignalingState.STABLE
                || localDescription == null || remoteDescription == null) {
            return;
        }
        changeState(PeerConnectionState.CONNECTING);
        for (DataChannel channel : channels) channel.connect(factory.relayClient, relayUrl(channel));
    }

    /** The relay socket of a channel, or null when no API base URL is set. */
    private String relayUrl(DataChannel channel) {
        String base = System.getProperty("nibi.apiBaseUrl");
        if (base == null) return null;
        return (base.endsWith("/") ? base : base + "/") + "relay/" + session + "-" + channel.id;
    }

    private String describe() {
        return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n" + SESSION_LINE + session + "\r\n";
    }

    private static String sessionOf(SessionDescription description) {
        for (String line : description.description.split("\r\n")) {
            if (line.startsWith(SESSION_LINE)) return line.substring(SESSION_LINE.length());
        }
        return null;
    }

    private static String typeOf(String candidate) {
        String[] words = candidate.split(" ");
        for (int i = 0; i + 1 < words.length; i++) {
            if (words[i].equals("typ")) return words[i + 1];
        }
        return null;
    }

    private void changeSignaling(SignalingState next) {
        if (signalingState == next) return;
        signalingState = next;
        observer.onSignalingChange(next);
    }

    private void changeState(PeerConnectionState next) {
        if (closed || state == next || state == PeerConnectionState.FAILED) return;
        state = next;
        Logging.log(Logging.Severity.LS_INFO, "peer connection " + session + ": " + next);
        observer.onConnectionChange(next);
    }
}
