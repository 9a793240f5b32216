package app.pritanix.feature.live

import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.RoomEvent
import app.pritanix.domain.live.Signal
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.live.SignalType
import app.pritanix.domain.live.decodeCandidates
import app.pritanix.feature.live.wire.LinkProbeDto
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Process-wide host of the one live session this device can be in.
 */
@Singleton
class LiveSessionController
    @Inject
    constructor(
        internal val signaling: LiveSignalingRepository,
    ) : SignalNudgeListener,
        LiveInviteAnswerListener {
    internal var current: Current? = null

    // Volatile because postCandidates reads it from candidate-collecting coroutines.
    @Volatile
    private var reconnectContext: ReconnectContext? = null

    private val random = SecureRandom()
    // Conflated, so many wake-ups merge into one, and a wake-up sent while nobody waits is kept
    // for the next wait.
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    private val roomKick = Channel<Unit>(Channel.CONFLATED)

    /** Gives up on sending a description to [link] and drops the candidates held back for it. */
    private fun abandonDescription(link: PeerLink) {
        // The flag and the cleared list change together under the list's lock.
        synchronized(link.heldCandidates) {
            link.descriptionSent = true
            link.heldCandidates.clear()
        }
    }

    internal suspend fun postCandidates(
        link: PeerLink,
        session: LiveSession,
        payload: String,
    ) {
        log("candidates x${decodeCandidates(payload).size} to ${link.peer.deviceId.take(8)}")
        // A reconnect in progress posts into the session it is reconnecting to.
        val sessionId = reconnectContext?.session?.sessionId ?: session.sessionId
        post(sessionId, link.peer.deviceId, SignalType.ICE_CANDIDATE, payload)
    }

    private fun collectSignals(
        scope: CoroutineScope,
        link: PeerLink,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        val peer = link.peer
        val connection = link.connection
        scope.launch {
            link.outgoingCandidates.collect { payload -> postCandidates(link, session, payload) }
        }
        scope.launch {
            connection.messages.collect { text ->
                LiveProtocol.decode(text)?.probe?.let { probe ->
                    onProbe(link, probe, session, localDeviceId, localUserId)
                }
            }
        }
        scope.launch {
            connection.channelOpen.collect { open ->
                if (!open) return@collect
                link.channelOpenedAtMillis = System.currentTimeMillis()
                log("channel open to ${peer.deviceId.take(8)}")
                // Each time the channel opens, probing starts again at index 0.
                probe(link, session, localDeviceId, localUserId, 0)
            }
        }
    }

    internal fun probe(
        link: PeerLink,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
        index: Int,
    ) {
        // A nonce of 0 means "not chosen yet", so a chosen one is never 0.
        if (link.probeNonce == 0L) {
            // nextLong can return 0, which is mapped to 1 to keep 0 free as the unset value.
            link.probeNonce = random.nextLong().takeIf { it != 0L } ?: 1L
        }
        // Stored before sending, so an echo that comes back quickly can find its send time.
        link.probeSentAtMillis[index] = System.currentTimeMillis()
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(
                    probe = LinkProbeDto(link.probeNonce, index, false),
                ),
            ),
        )
    }

    private fun onProbe(
        link: PeerLink,
        probe: LinkProbeDto,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        val now = System.currentTimeMillis()
        val index = probe.index
        if (probe.echo) {
            // Removing the entry means a repeated echo for the same index finds nothing and is not
            // logged twice.
            val sentAt = link.probeSentAtMillis.remove(index)
            // Echoes carrying another nonce are ignored; a link keeps one nonce once chosen.
            if (sentAt != null && probe.nonce == link.probeNonce) {
                log("probe $index to ${link.peer.deviceId.take(8)} round trip ${now - sentAt}ms")
            }
            return
        }
        // 0 means this side has not seen its channel open yet.
        val opened = link.channelOpenedAtMillis
        log(
            "probe $index from ${link.peer.deviceId.take(8)} arrived " +
                if (opened == 0L) "before our channel opened" else "${now - opened}ms after our channel opened",
        )
        // Echo the probe back so the sender can measure the round trip.
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(
                    probe = probe.copy(echo = true),
                ),
            ),
        )
    }

    private fun syncSession(
        scope: CoroutineScope,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
        ice: IceConfiguration,
        relayOnly: Boolean,
    ) {
        scope.launch {
            while (isActive) {
                val signals = signaling.pending(session.sessionId, localDeviceId)
                for (signal in signals) {
                    onSignal(scope, session, signal, localDeviceId, localUserId, ice, relayOnly)
                }
                // An empty poll slows the next one from 1 s to 60 s unless a wake-up comes first.
                waitOrWake(idle = signals.isEmpty())
            }
        }
    }

    /**
     * Follows the room of [session] until it closes for good or the session is no
     * longer current, reopening it after a lost connection with a growing backoff.
     */
    internal suspend fun followRoom(
        session: LiveSession,
        open: AtomicBoolean,
        members: AtomicReference<List<LiveMember>>,
        receive: suspend (Signal) -> Unit,
    ) {
        // Losses with no kick wait 500, 1000, 2000, 4000, then 8000 ms each time; an Opened event
        // drops the wait back to 500.
        var backoff = 500L
        while (coroutineContext.isActive) {
            var closed: RoomEvent.Closed? = null
            signaling.room(session.sessionId).collect { event ->
                when (event) {
                    is RoomEvent.Closed -> closed = event
                    is RoomEvent.Opened -> {
                        open.set(true)
                        backoff = 500L
                    }
                    is RoomEvent.Members -> members.set(event.members)
                    is RoomEvent.Received -> receive(event.signal)
                    else -> Unit
                }
            }
            // Marked not open before any wait, so readers never see a stale open room during the
            // backoff.
            open.set(false)
            // A room flow that ends without a Closed event stops following instead of reopening.
            val ended = closed ?: return
            if (ended.final) {
                log("room closed (${ended.code})")
                return
            }
            // Reopen only while this session is still the current one.
            if (current?.session?.sessionId != session.sessionId) return
            log("room lost (${ended.code}); reopening in ${backoff}ms")
            // A kick reopens at once and resets the backoff; otherwise it doubles up to 8s.
            val kicked = withTimeoutOrNull(backoff) { roomKick.receive() } != null
            backoff = if (kicked) 500L else (backoff * 2L).coerceAtMost(8000L)
        }
    }

    /** Waits for a wake-up or until the poll interval passes, longer when [idle]. */
    internal suspend fun waitOrWake(idle: Boolean = false): Unit? {
        val interval = if (idle) 60000L else 1000L
        return withTimeoutOrNull(interval) { wake.receive() }
    }
}
