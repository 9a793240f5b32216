package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInvite
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.SignalNudgeListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.webrtc.PeerConnectionFactory

/**
 * Owns a note's connections to the other devices drawing it.
 */
@Singleton
class LiveSessionController : SignalNudgeListener, LiveInviteAnswerListener {
    private class OutstandingInvite(
        val inviteId: String,
        /** Wall clock, not elapsed. */
        val expiresAtMillis: Long,
        val conversationId: String,
        val noteId: String,
    ) {
        /** Compared against the wall clock. */
        fun isLive(now: Long): Boolean = expiresAtMillis > now
    }

    private var avoidRelay = false

    internal val offered = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var factory: PeerConnectionFactory? = null

    /**
     * The invitation we are waiting on, if any.
     *
     * One at a time, not one per note. Kept in memory only.
     */
    private val outstandingInvite = AtomicReference<OutstandingInvite?>(null)

    internal lateinit var invites: LiveInviteRepository

    /** Scope the peer links and candidate gathering run in. */
    internal lateinit var sessionScope: CoroutineScope

    /**
     * The invitation a prepared connection belongs to, kept until its answer returns.
     */
    private class InviteLink(
        val inviteId: String,
        val negotiationId: String,
    )

    /**
     * Asks somebody to draw, and opens a connection which waits to be answered.
     */
    private suspend fun prepareInvitation(
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
        ice: IceConfiguration,
        relayOnly: Boolean,
    ): Boolean {
        /**
         * Without a note there is nothing to invite to, so no connection is opened.
         */
        val noteId = session.noteId ?: return false

        // One invitation at a time.
        outstandingInvite.get()?.let { outstanding ->
            if (outstanding.isLive(System.currentTimeMillis())) {
                // An expired invitation no longer blocks and is replaced once a new one is kept.
                log("still waiting on the invitation sent a moment ago"); return false
            }
        }

        val factory = peerFactory()
        val prepared = WebRtcConnection(
            factory = factory,
            ice = ice,
            relayOnly = relayOnly,
            avoidRelay = avoidRelay,
        ) { log(it) }

        val gathered = CopyOnWriteArrayList<IceCandidateDraft>()
        /**
         * The collector appends while this coroutine reads later, hence the copy-on-write list.
         */
        val gathering = sessionScope.launch { prepared.candidates().toList(gathered) }

        prepared.createChannel()
        val offer = prepared.createOffer() ?: run {
            gathering.cancel()
            return false
        }
        if (!prepared.setLocal(offer)) return false

        // Give candidates a moment to gather before the offer is sent.
        delay(250); gathering.cancel()

        /**
         * Snapshot of what arrived within the 250 ms window; candidates found later are not sent
         * with this offer.
         */
        val candidates = gathered.toList()

        // The first member that is not this device, if any.
        val target = session.members.firstOrNull { it.deviceId != localDeviceId }
        /**
         * With a null target the tie-break below is skipped, whichever device the invitation ends
         * up naming.
         */
        val created = invites.create(session.conversationId, noteId, offer.description, candidates, target?.deviceId)
        /**
         * A failure or empty result closes the prepared connection and reports false.
         */
        val invite = (created as? AppResult.Success<*>)?.value as LiveInvite? ?: run {
            log("could not ask anybody to draw: ${(created as? AppResult.Failure)?.error}")
            prepared.close()
            return false
        }

        // When the recipient's device id sorts before ours, withdraw the invitation.
        if (target != null && invite.toDeviceId < localDeviceId) {
            // Device ids compare as strings, by UTF-16 code unit rather than numerically. The
            // prepared connection is closed so it does not keep waiting for an answer.
            invites.cancel(invite.inviteId)
            prepared.close()
            log("withdrew an invitation in favour of ${invite.toDeviceId.take(8)}")
            return false
        }

        /**
         * Recorded only once the invitation has passed the tie-break, so a withdrawn or failed one
         * never blocks the next attempt.
         */
        outstandingInvite.set(OutstandingInvite(invite.inviteId, invite.expiresAtMillis, session.conversationId, noteId))
        val peer = LiveMember(invite.toUserId, invite.toDeviceId, invite.toIdentityPublicKey)
        val negotiation = InviteLink(invite.inviteId, invite.negotiationId)
        val link = link(sessionScope, peer, session, localDeviceId, localUserId, ice, relayOnly, prepared, negotiation)
        /**
         * A set, so inviting the same device again adds nothing.
         */
        offered += peer.deviceId
        log("invited ${invite.toDeviceId.take(8)} to draw")
        answerFromInvite(link, negotiation, session)
        return true
    }

}
