package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveInviteStatus
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.live.encodeCandidates
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

/**
 * Controls the WebRTC peer links of a live session.
 */
@Singleton
class LiveSessionController @Inject constructor(
    private val invites: LiveInviteRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {
    private var avoidRelay = false

    @Volatile private var factory: PeerConnectionFactory? = null

    private class InviteLink(
        val inviteId: String,
        val negotiationId: String,
    )

    private val sessionScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The invitation currently awaiting an answer; cleared once an answer arrives. */
    private val outstandingInvite = AtomicReference<OutstandingInvite?>()

    /** Channels that wake the answer poll of an invitation early, keyed by invite id. */
    private val answeredInvites = ConcurrentHashMap<String, kotlinx.coroutines.channels.Channel<Unit>>()

    private val links = ConcurrentHashMap<String, PeerLink>()

    private val _diagnostics: MutableStateFlow<LiveDiagnostics> = MutableStateFlow(LiveDiagnostics())

    private fun answerFromInvite(
        link: PeerLink,
        invite: InviteLink,
        session: LiveSession,
    ) {
        /**
         * Conflated, so several nudges before the next receive wake the poll only once.
         */
        val answers = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)
        /**
         * A later call for the same invite id replaces the earlier channel.
         */
        answeredInvites[invite.inviteId] = answers
        sessionScope.launch {
            var waited = 0L
            while (true) {
                if (!isActive) return@launch
                when (val result = invites.answer(invite.inviteId)) {
                    is AppResult.Failure -> {
                        log("no answer to the invitation")
                        return@launch
                    }
                    is AppResult.Success -> {
                        val outcome = result.value
                        if (outcome.status == LiveInviteStatus.PENDING) {
                            // Polling stops once the link is authenticated, even while the
                            // invitation is still pending.
                            if (link.authenticated) return@launch
                            // Poll quickly at first, then back off.
                            val patience = if (waited < 10_000L) 2_000L else 10_000L
                            waited += patience
                            // A nudge on the channel ends the wait early; a timeout just polls
                            // again.
                            kotlinx.coroutines.withTimeoutOrNull(patience) {
                                answers.receive()
                            }
                            continue
                        }
                        val answer = outcome.answer
                        // Cleared for every non-pending outcome, whether or not it is accepted.
                        outstandingInvite.set(null)
                        // An accepted outcome without an answer also ends the poll.
                        if (outcome.status != LiveInviteStatus.ACCEPTED || answer == null) {
                            log("the invitation is ${outcome.status.name.lowercase()}")
                            return@launch
                        }
                        val applied = link.connection.setRemote(
                            SessionDescription(SessionDescription.Type.ANSWER, answer),
                        )
                        log(
                            if (applied) {
                                "invitation accepted by ${link.peer.deviceId.take(8)}"
                            } else {
                                "the invitation's answer did not apply " +
                                    "(state ${link.connection.signalingState()})"
                            },
                        )
                        // Invitation candidates are picked up even when the answer did not apply.
                        consumeInviteCandidates(link, invite, session)
                        return@launch
                    }
                }
            }
        }
    }

    /** Picks up the peer's candidates posted to the invitation. */
    private fun consumeInviteCandidates(
        link: PeerLink,
        invite: InviteLink,
        session: LiveSession,
    ) {
        sessionScope.launch { runInviteCandidates(link, this@LiveSessionController, invite) }
    }

    private fun link(
        scope: CoroutineScope,
        peer: LiveMember,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
        ice: IceConfiguration,
        relayOnly: Boolean,
        prepared: WebRtcConnection? = null,
        invite: InviteLink? = null,
    ): PeerLink {
        val existing = links[peer.deviceId]
        val link = if (existing == null) {
            val factory = peerFactory()
            // Without a prepared connection, a spare one gathered ahead is taken if
            // available; its diagnostics are rebound to this peer.
            val spare = if (prepared == null) takeSpare(ice = ice, relayOnly = relayOnly) else null
            // A spare was built for another log target, so its diagnostics are pointed at this
            // peer.
            spare?.setOnDiagnostic { log("${peer.deviceId.take(8)} $it") }
            if (spare != null) log("using the connection gathered ahead for ${peer.deviceId.take(8)}")
            val peerLink = PeerLink(
                peer = peer,
                connection = prepared ?: spare ?: WebRtcConnection(
                    factory = factory,
                    ice = ice,
                    forceRelay = relayOnly,
                    avoidRelay = avoidRelay,
                ) { log("${peer.deviceId.take(8)} $it") },
            )
            log("peer ${peer.deviceId.take(8)}${if (invite != null) " (cold invitation)" else ""}")
            peerLink.invite = invite
            collectSignals(
                scope = sessionScope,
                link = peerLink,
                session = session,
                localDeviceId = localDeviceId,
                localUserId = localUserId,
            )
            // The first link stored for a device wins; a concurrent caller gets that stored link
            // instead of the one built here.
            links.putIfAbsent(peer.deviceId, peerLink) ?: peerLink
        } else {
            existing
        }
        if (link.peer.deviceId == peer.deviceId && link.createdAtMillis < 0L) {
            log("reusing the link to ${peer.deviceId.take(8)}")
        }
        // peerDeviceId keeps the first peer ever linked; activePeerCount follows the map size.
        _diagnostics.update { state ->
            state.copy(peerDeviceId = state.peerDeviceId ?: peer.deviceId, activePeerCount = links.size)
        }
        return link
    }

    private suspend fun currentCoroutineContextOf(): CoroutineContext = coroutineContext

    /**
     * Waits briefly for gathering, sends the description with the candidates
     * gathered so far, then posts any candidates held meanwhile. Returns whether
     * the description was sent.
     */
    private suspend fun sendDescription(
        link: PeerLink,
        session: LiveSession,
        description: String,
        prefix: String,
        send: suspend (String) -> Boolean,
    ): Boolean {
        // Wait for gathering, but at most 300 ms; later candidates follow
        // through the trickle below.
        kotlinx.coroutines.withTimeoutOrNull(300) {
            link.connection.awaitDescriptionSent()
        }
        // The description and the held count are read under one lock, so the first `carried` held
        // candidates are taken as already in this description.
        val (final, carried) = synchronized(link.heldCandidates) {
            val sdp = link.connection.currentLocalDescription() ?: description
            sdp to link.heldCandidates.size
        }
        val sent = send(prefix + final)
        // Setting descriptionSent in the same lock as the drop means no candidate can be added
        // between taking the tail and clearing the list. With 3 held at the snapshot and 5 now, 2
        // follow.
        val late = synchronized(link.heldCandidates) {
            link.descriptionSent = true
            val tail = link.heldCandidates.drop(carried)
            link.heldCandidates.clear()
            tail
        }
        // Candidates held while the description was in flight are posted after it.
        log(
            "description to ${link.peer.deviceId.take(8)} carried $carried candidates" +
                if (late.isEmpty()) "" else ", ${late.size} follow",
        )
        // If the send failed, the held candidates are still cleared and are not posted.
        if (sent && late.isNotEmpty()) {
            val payload = late.encodeCandidates()
            val invite = link.invite
            // Links opened from an invitation post their candidates to the invitation, others to
            // the session.
            if (invite == null) {
                postCandidates(link, session, payload)
            } else {
                postInviteCandidates(link, invite, payload)
            }
        }
        return sent
    }

}
