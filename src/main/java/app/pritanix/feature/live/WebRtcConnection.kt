package app.pritanix.feature.live

import android.content.Context
import app.pritanix.domain.live.IceConfiguration
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The native side of one WebRTC peer connection: offer, answer, ICE, and
 * one ordered reliable data channel.
 */
class WebRtcConnection(
    private val factory: PeerConnectionFactory,
    ice: IceConfiguration,
    private val relayOnly: Boolean,
    private val avoidRelay: Boolean = false,
    candidatePool: Int = 0,
    /** Receives diagnostic messages. */
    var onDiagnostic: (String) -> Unit = {},
) {
    // tryEmit never suspends, so the observer callbacks can call it; the 256 slots absorb bursts.
    // When they are full and a subscriber is behind, tryEmit returns false and the signal is
    // dropped. With no subscriber, signals are discarded because nothing is replayed.
    private val _signals = MutableSharedFlow<PeerSignal>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )

    /** Everything this connection reports. */
    internal val signals: SharedFlow<PeerSignal> = _signals

    private val channelOpen = CompletableDeferred<Unit>()

    private val configuration = PeerConnection.RTCConfiguration(
        ice.servers
            .map { server ->
                if (avoidRelay) {
                    // Drops TURN entries when relay is to be avoided. A server left with no URLs
                    // is removed by the next filter.
                    server.copy(urls = server.urls.filterNot {
                        it.startsWith("turn:") || it.startsWith("turns:")
                    })
                } else {
                    server
                }
            }
            .filter { it.urls.isNotEmpty() }
            .map { server ->
                PeerConnection.IceServer.builder(server.urls)
                    .setUsername(server.username.orEmpty())
                    .setPassword(server.credential.orEmpty())
                    .createIceServer()
            },
    ).apply {
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        // With relayOnly, only candidates through a TURN server are used. If avoidRelay removed
        // every TURN URL, no candidate can be gathered.
        iceTransportsType = if (relayOnly) {
            PeerConnection.IceTransportsType.RELAY
        } else {
            PeerConnection.IceTransportsType.ALL
        }
        // Candidates gathered ahead of the offer.
        iceCandidatePoolSize = candidatePool
    }

    // A creation failure is a config error, not a peer state.
    private val connection: PeerConnection = factory.createPeerConnection(
        configuration,
        object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Any srflx or relay candidate shows that at least one configured server answered.
                // GatheringComplete reports it.
                if (!candidate.sdp.contains("typ host")) reachedServer = true
                _signals.tryEmit(
                    PeerSignal.LocalCandidate(
                        candidate.sdpMid,
                        candidate.sdpMLineIndex,
                        candidate.sdp,
                    ),
                )
            }

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                // This also resets to false when gathering starts again, for example after
                // restartIce.
                gatheringComplete =
                    state == PeerConnection.IceGatheringState.COMPLETE
                if (state == PeerConnection.IceGatheringState.COMPLETE) {
                    _signals.tryEmit(PeerSignal.GatheringComplete(reachedServer))
                }
            }

            override fun onIceCandidateError(event: IceCandidateErrorEvent) {
                _signals.tryEmit(
                    PeerSignal.GatheringError(
                        event.url.orEmpty(),
                        event.errorCode,
                        event.errorText.orEmpty(),
                    ),
                )
            }

            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                val mapped = when (state) {
                    PeerConnection.PeerConnectionState.FAILED,
                    PeerConnection.PeerConnectionState.CLOSED -> ConnectionState.FAILED
                    PeerConnection.PeerConnectionState.CONNECTING ->
                        ConnectionState.CONNECTING
                    // "Reachable" must not paint anything as live.
                    PeerConnection.PeerConnectionState.CONNECTED ->
                        ConnectionState.AUTHENTICATING
                    else -> ConnectionState.SIGNALING
                }
                _signals.tryEmit(PeerSignal.State(mapped))
            }

            // Left empty because the negotiated channel is created locally and is never announced
            // by the remote side.
            override fun onDataChannel(dataChannel: DataChannel) {}

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

            override fun onSignalingChange(state: PeerConnection.SignalingState) {}

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(
                receiver: RtpReceiver,
                streams: Array<out MediaStream>,
            ) {}
        },
    ) ?: throw IllegalArgumentException("WebRTC refused to create a peer connection.")

    private var channel: DataChannel? = null

    // Sends run one at a time on this thread, off the caller's.
    private val sender: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile
    var gatheringComplete = false
        private set
    private var reachedServer = false
    private var reportedFirstSend = false

    // This must stay below the declaration of channel. Initializers run in textual order, so a
    // later `= null` would wipe the channel set here.
    init {
        openChannel()
    }

    /** Observer for the data channel: completes [channelOpen] and forwards frames. */
    private fun channelObserver(dataChannel: DataChannel) = object : DataChannel.Observer {
        override fun onStateChange() {
            if (dataChannel.state() == DataChannel.State.OPEN) {
                // The deferred completes once. Later reopen transitions are ignored.
                if (!channelOpen.isCompleted) channelOpen.complete(Unit)
            }
        }

        override fun onBufferedAmountChange(previousAmount: Long) {}

        override fun onMessage(buffer: DataChannel.Buffer) {
            // Copy the remaining bytes out of the buffer.
            val bytes = ByteArray(buffer.data.remaining())
            // get advances the buffer's position to its limit. The frame owns a heap copy rather
            // than sharing the buffer's storage.
            buffer.data.get(bytes)
            _signals.tryEmit(PeerSignal.Frame(bytes))
        }
    }

    /**
     * Negotiated channel on a fixed id, so neither side waits for the
     * other to open it.
     */
    private fun openChannel() {
        val init = DataChannel.Init().apply {
            ordered = true
            // Both peers must create the channel with this same id and these same options.
            // Otherwise the two sides never pair up and channelOpen never completes.
            negotiated = true
            id = CHANNEL_ID
        }
        // createDataChannel can return null. Then channel stays null, send always returns false,
        // and awaitChannelOpen never returns.
        val created = connection.createDataChannel(CHANNEL_LABEL, init)
        created?.registerObserver(channelObserver(created))
        channel = created
    }

    /** No-op: the channel is opened once, at construction. */
    fun createChannel() = Unit

    /** The current local description, or null if none is set. */
    fun currentLocalDescription(): String? =
        connection.localDescription?.description

    suspend fun createOffer(): SessionDescription? = describe { observer ->
        connection.createOffer(observer, MediaConstraints())
    }

    /** ICE restart, for when the network path changes. */
    fun restartIce() {
        connection.restartIce()
    }

    /** Whether the channel is open right now — progress belongs to `awaitChannelOpen`. */
    fun channelIsOpen(): Boolean = channel?.state() == DataChannel.State.OPEN

    suspend fun createAnswer(): SessionDescription? = describe { observer ->
        connection.createAnswer(observer, MediaConstraints())
    }

    suspend fun setLocal(description: SessionDescription): Boolean = applyLocal(description)

    /**
     * Applies the remote description; an answer is refused unless a local
     * offer is pending.
     */
    suspend fun setRemote(description: SessionDescription): Boolean =
        if (description.type == SessionDescription.Type.ANSWER &&
            connection.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER
        ) {
            // An answer is the reply to an offer that is standing.
            false
        } else {
            applyRemote(description)
        }

    /** The current signaling state. */
    fun signalingState(): PeerConnection.SignalingState = connection.signalingState()

    // The result of adding the candidate is not checked.
    fun addCandidate(sdpMid: String?, sdpMLineIndex: Int, candidate: String) {
        connection.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
    }

    /** Suspends until the channel opens. */
    suspend fun awaitChannelOpen() {
        channelOpen.await()
    }

    /**
     * The candidate types of the selected pair as "local -> remote", or
     * null if no pair is selected.
     */
    suspend fun selectedPath(): String? = suspendCancellableCoroutine { continuation ->
        connection.getStats(
            RTCStatsCollectorCallback { report ->
                val stats = report.statsMap.values
                // Uses standard stats names: the transport entry names its selected pair by id.
                val transport = stats.firstOrNull { it.type == "transport" }
                val selectedPairId =
                    transport?.members?.get("selectedCandidatePairId") as? String
                // Fall back to a pair flagged as selected when the transport
                // names none.
                val pair = stats.firstOrNull {
                    it.type == "candidate-pair" && it.id == selectedPairId
                } ?: stats.firstOrNull {
                    it.type == "candidate-pair" && isSelected(it)
                }
                if (pair == null) {
                    // No pair is selected yet, for example before ICE has connected.
                    continuation.resume(null)
                    return@RTCStatsCollectorCallback
                }
                fun candidateType(idKey: String): String {
                    // A missing id or candidate entry shows as "?" instead of failing the whole
                    // path.
                    val id = pair.members[idKey] as? String ?: return "?"
                    val candidate = stats.firstOrNull { it.id == id } ?: return "?"
                    return candidate.members["candidateType"] as? String ?: "?"
                }
                continuation.resume(
                    "${candidateType("localCandidateId")} -> ${candidateType("remoteCandidateId")}",
                )
            },
        )
    }

    /** Selected, or nominated with a succeeded state. */
    private fun isSelected(stats: RTCStats): Boolean {
        if (stats.members["selected"] == true) return true
        return stats.members["nominated"] == true &&
            stats.members["state"] == "succeeded"
    }

    /**
     * Queues one message on the sender thread; false if there is no channel
     * or the queue refused it.
     */
    fun send(bytes: ByteArray): Boolean {
        val dataChannel = channel ?: return false
        // Captured on the caller's thread, so the diagnostic measures time spent waiting in the
        // queue.
        val queuedAt = System.currentTimeMillis()
        // Catches the executor's rejection after close. True only means the message was queued,
        // not that it was delivered.
        return runCatching {
            sender.execute {
                // Only the single sender thread reads or writes this flag.
                if (!reportedFirstSend) {
                    reportedFirstSend = true
                    onDiagnostic(
                        "first send left the queue after " +
                            "${System.currentTimeMillis() - queuedAt}ms",
                    )
                }
                val buffer = ByteBuffer.allocateDirect(bytes.size)
                // put leaves the position at the end. flip rewinds to 0 with limit = bytes.size so
                // the whole message is sent. The cast binds to Buffer.flip(), which exists on
                // every runtime, rather than the ByteBuffer override.
                buffer.put(bytes)
                (buffer as Buffer).flip()
                // Sent as binary. A failed or refused send is not reported to the caller.
                runCatching { dataChannel.send(DataChannel.Buffer(buffer, true)) }
            }
        }.isSuccess
    }

    private val closed = AtomicBoolean()

    fun close() {
        // Only the first call runs, so the native objects are never disposed twice.
        if (!closed.compareAndSet(false, true)) return
        // Shutdown comes first so later sends are refused (send returns false). Tasks already
        // queued may still run against the closed and disposed channel, and their failures are
        // caught around dataChannel.send.
        sender.shutdown()
        channel?.close()
        channel?.dispose()
        connection.close()
        connection.dispose()
    }

    private suspend fun describe(
        request: (SdpObserver) -> Unit,
    ): SessionDescription? = suspendCancellableCoroutine { continuation ->
        request(
            object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) {
                    // Results that arrive after the caller cancelled are ignored instead of
                    // resuming twice.
                    if (continuation.isActive) continuation.resume(description)
                }

                override fun onCreateFailure(error: String?) {
                    // Creation failure is reported as null, and the error text is dropped.
                    if (continuation.isActive) continuation.resume(null)
                }

                // Only creation results matter here. Set results go through setObserver.
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            },
        )
    }

    private suspend fun applyLocal(description: SessionDescription): Boolean =
        suspendCancellableCoroutine { continuation ->
            connection.setLocalDescription(
                setObserver(continuation),
                description,
            )
        }

    private suspend fun applyRemote(description: SessionDescription): Boolean =
        suspendCancellableCoroutine { continuation ->
            connection.setRemoteDescription(
                setObserver(continuation),
                description,
            )
        }

    private fun setObserver(
        continuation: CancellableContinuation<Boolean>,
    ) = object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onCreateFailure(error: String?) {}

        override fun onSetSuccess() {
            if (continuation.isActive) continuation.resume(true)
        }

        override fun onSetFailure(error: String?) {
            // Set failure is reported as false, and the error text is dropped.
            if (continuation.isActive) continuation.resume(false)
        }
    }

    companion object {
        /**
         * The peer must use the same label and id for the negotiated channel.
         */
        const val CHANNEL_LABEL = "nibi-live-v1"
        const val CHANNEL_ID = 0

        /** Initializes WebRTC and builds a peer connection factory. */
        fun factory(context: Context, verbose: Boolean = false): PeerConnectionFactory {
            // This is called before any factory is built. It initializes process-wide WebRTC state
            // with the application context, so no activity is retained.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(
                    context.applicationContext,
                ).createInitializationOptions(),
            )
            if (verbose) {
                // Route WebRTC's native logging to the debug output.
                Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO)
            }
            return PeerConnectionFactory.builder().createPeerConnectionFactory()
        }
    }
}
