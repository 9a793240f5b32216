package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.live.LiveFailure
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.LiveStickerOperation
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.domain.live.PeerIdentity
import app.pritanix.domain.live.PeerRejection
import app.pritanix.domain.live.SessionCanvas
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.live.SignalType
import app.pritanix.feature.live.wire.EnvelopeDto
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * As a singleton, the sequence counter, the links and the viewed note are shared by every caller
 * in the process.
 */
@Singleton
class LiveSessionController @Inject constructor(
    private val signaling: LiveSignalingRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {

    private var current: Current? = null

    private var job: Job? = null

    /** Numbers the envelopes this device sends. */
    private var sequence = 0L

    /** Set once the room is gone while proven peers are still connected. */
    @Volatile
    private var signallingGone = false

    private val _diagnostics = MutableStateFlow(LiveDiagnostics())

    /** The link to each peer. */
    private val links = ConcurrentHashMap<String, PeerLink>()

    /** The note this device is currently viewing, blank when none. */
    @Volatile
    private var viewingNoteId: String = ""
    /** The note the active session was minted for, once it is known. */
    @Volatile
    private var sessionNoteId: String? = null

    /**
     * Signs with a freshly generated key instead of the device's own, on purpose.
     */
    private fun forged(preimage: ByteArray): AppResult<ByteArray> {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val stolen = generator.generateKeyPair()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(stolen.private)
            update(preimage)
            sign()
        }
        log("signing with a forged key on purpose")
        return AppResult.Success(signature)
    }

    /** Builds the envelope for a message from this device. */
    private fun LiveSession.envelope(deviceId: String, userId: String) = EnvelopeDto(
        version = 2,
        sessionId = sessionId,
        noteId = viewingNoteId.ifBlank { noteId.orEmpty() },
        // The room, but only while the viewed note is the session's own note.
        viewing = if (viewingNoteId.isNotBlank() && viewingNoteId == sessionNoteId) roomId else "",
        fromUserId = userId,
        fromDeviceId = deviceId,
        messageId = UUID.randomUUID().toString(),
        // Increases by one with every envelope.
        sequence = ++sequence,
    )

    /**
     * Posts a setup message, through the room first and through the repository
     * otherwise, and reports whether it was delivered.
     */
    private suspend fun post(
        sessionId: String,
        toDeviceId: String,
        type: SignalType,
        payload: String,
    ): Boolean {
        // Delivery through the room short-circuits, so the repository is tried only when the room
        // reports false.
        if (signaling.sendThroughRoom(sessionId, toDeviceId, type, payload)) return true
        // The repository gets at most 10 seconds (10_000 ms). On timeout the result is null, which
        // counts as not delivered.
        val outcome = withTimeoutOrNull(10_000) {
            signaling.send(
                sessionId = sessionId,
                toDeviceId = toDeviceId,
                type = type,
                payloadJson = payload,
            )
        }
        when (outcome) {
            is AppResult.Failure ->
                log("$type to ${toDeviceId.take(8)} refused: ${outcome.error}")
            null ->
                log("$type to ${toDeviceId.take(8)} timed out")
            is AppResult.Success -> Unit
        }
        // Both a refusal and a timeout report false, and each has already been logged above.
        return outcome is AppResult.Success
    }

    /** Pulls the `typ` out of an ICE candidate line for the transcript. */
    private fun candidateType(candidate: String): String =
        Regex("typ (\\w+)").find(candidate)?.groupValues?.get(1) ?: "unknown"

    /**
     * Only authenticated links count. Links that are still negotiating are ignored.
     */
    private fun proven(): Int = links.values.count { link -> link.authenticated }
    private fun provenIdentities(): List<PeerIdentity> = links.values.mapNotNull { link ->
        if (link.authenticated) PeerIdentity(link.peer.userId, link.peer.deviceId) else null
    }

    /** Whether the service answered that the room is no longer there. */
    private fun DomainError.gone(): Boolean =
        this is DomainError.Service && status in setOf(403, 404, 410)

    /**
     * The room is over.
     */
    private fun endSession(reason: String) {
        // Peers that are already proven stay connected; only the signalling stops.
        if (proven() > 0) {
            // Set before the job is cancelled, so readers on other threads see the room as gone
            // once signalling stops.
            signallingGone = true
            // Cancelling the job leaves the links map untouched, so proven peers keep their links
            // while no further signalling runs.
            job?.cancel()
            job = null
            log("negotiation window gone, still connected: $reason")
            return
        }
        log("session ended: $reason")
        stop()
        // A fresh diagnostics value replaces the old one, and only the log is carried over. Every
        // other field falls back to its default.
        _diagnostics.value = LiveDiagnostics(
            state = ConnectionState.FAILED,
            failure = LiveFailure.CONNECTION_LOST,
            log = _diagnostics.value.log,
        )
        // This is reached only when no peer was proven, after everything has been stopped.
        retryEnsureSoon()
    }

    private fun log(line: String) {
        println("NibiLive: $line")
        // Only the newest 60 lines are kept. When a 61st line arrives, the oldest one is dropped.
        _diagnostics.update { it.copy(log = (it.log + line).takeLast(60)) }
    }

    private fun MutableStateFlow<LiveDiagnostics>.update(
        transform: (LiveDiagnostics) -> LiveDiagnostics,
    ) {
        // The value may change between the read and the write, so the loop retries until the
        // compare-and-set succeeds. The transform can therefore run more than once and must not
        // have side effects.
        while (true) {
            val previous = value
            if (compareAndSet(previous, transform(previous))) return
        }
    }

    private data class Current(
        val session: LiveSession,
        val deviceId: String,
        val userId: String,
    )

    private companion object {
        private fun LiveDiagnostics.incrementFramesReceived(): LiveDiagnostics = copy(framesReceived = framesReceived + 1)

        private fun LiveDiagnostics.failConnection(): LiveDiagnostics =
            copy(state = ConnectionState.FAILED)

        /**
         * The sender is built from the link's own member, and the identity the message claims is
         * passed alongside it, so the canvas gets both.
         */
        private fun applyPeerStroke(
            peer: LiveMember,
            claimed: PeerIdentity,
            operation: LiveStrokeOperation,
            canvas: SessionCanvas,
        ): SessionCanvas = canvas.apply(
            sender = PeerIdentity(peer.userId, peer.deviceId),
            claimed = claimed,
            operation = operation,
        )

        private fun applyPeerSticker(
            peer: LiveMember,
            claimed: PeerIdentity,
            operation: LiveStickerOperation,
            canvas: SessionCanvas,
        ): SessionCanvas = canvas.apply(
            sender = PeerIdentity(peer.userId, peer.deviceId),
            claimed = claimed,
            operation = operation,
        )

        private fun LiveDiagnostics.rejectPeer(rejection: PeerRejection): LiveDiagnostics = copy(state = ConnectionState.FAILED, rejection = rejection, failure = LiveFailure.PEER_REFUSED)

        /**
         * Counts and identities are taken from the links at call time, and connectedAtMillis is
         * wall-clock milliseconds.
         */
        private fun LiveSessionController.markConnected(diagnostics: LiveDiagnostics): LiveDiagnostics = diagnostics.copy(state = ConnectionState.CONNECTED, provenPeers = proven(), provenPeerIdentities = provenIdentities(), peerAuthenticated = true, failure = null, connectedAtMillis = System.currentTimeMillis())

        private fun LiveDiagnostics.withRecordedPath(path: String): LiveDiagnostics = copy(selectedPath = path)
    }
}
