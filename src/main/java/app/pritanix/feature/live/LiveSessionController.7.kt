package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.live.SignalType
import app.pritanix.domain.live.decodeCandidates
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

@Singleton
class LiveSessionController @Inject constructor(
    private val invites: LiveInviteRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {

    private var current: Current? = null
    /**
     * Conflated, so trySend never suspends, and nudges sent before the waiter runs collapse into
     * one.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val links = ConcurrentHashMap<String, PeerLink>()

    /**
     * Blank means no window is being opened.
     */
    @Volatile
    private var switchingWindowId: String = ""

    internal suspend fun offerTo(
        scope: CoroutineScope,
        peer: LiveMember,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
        ice: IceConfiguration,
        relayOnly: Boolean,
    ) {
        // The peer already left this window.
        if (saidGoodbyeIn(session.sessionId, peer.deviceId)) {
            log("not offering to ${peer.deviceId.take(8)}: they left this window")
            return
        }
        // While another window is being opened, only offer into that one.
        val migrating = switchingWindowId
        if (migrating.isNotBlank() && session.sessionId != migrating) {
            log("not offering to ${peer.deviceId.take(8)}: another window is being opened")
            return
        }
        if (current?.session?.sessionId != session.sessionId) {
            log("not offering to ${peer.deviceId.take(8)}: another window is in use")
            return
        }
        val link = link(scope, peer, session, localDeviceId, localUserId, ice, relayOnly)
        // Nudge whoever waits on the wake channel.
        wake.trySend(Unit)
        // The offering side opens the data channel.
        link.connection.createChannel()
        val offer = link.connection.createOffer() ?: run {
            log("could not make an offer"); return
        }
        // Nothing has been sent for this offer yet.
        link.descriptionSent = false
        // Set the local description before the offer is posted.
        if (!link.connection.setLocal(offer)) {
            abandonDescription(link)
            log("could not offer to ${peer.deviceId}")
            return
        }
        // The peer may have left while the local description was being set.
        if (saidGoodbyeIn(session.sessionId, peer.deviceId)) {
            abandonDescription(link); drop(link, keepSession = true); return
        }
        // The window may have changed while the local description was being set.
        val switchingAtPost = switchingWindowId
        val stillWanted = switchingAtPost.isBlank() || switchingAtPost == session.sessionId
        if (!stillWanted || current?.session?.sessionId != session.sessionId) {
            abandonDescription(link)
            log("offer to ${peer.deviceId.take(8)} dropped: another window is in use")
            return
        }

        // Post the offer unless a newer link for this peer has replaced this one.
        val posted = sendDescription(link, session, offer.description) { sdp ->
            if (links[peer.deviceId] !== link) {
                log("offer to ${peer.deviceId.take(8)} dropped: their offer replaced it")
                return@sendDescription false
            }
            // Stamped only when the offer is actually handed to post, not when it was created.
            link.offeredAtMillis = System.currentTimeMillis()
            post(session.sessionId, peer.deviceId, SignalType.OFFER, sdp)
        }
        // A failed post for a link that has since been replaced is not this link's failure.
        if (!posted && links[peer.deviceId] !== link) return
        // The session ends only when it is still the current one and no peer link remains; while
        // other links are alive, one failed offer just returns.
        if (!posted && current?.session?.sessionId == session.sessionId && links.isEmpty()) {
            endSession("could not offer to ${peer.deviceId.take(8)}")
            return
        }
        log("offered to ${peer.deviceId.take(8)}")
    }

    /**
     * Pushes candidates discovered for a direct invite. A refusal is only logged.
     */
    internal suspend fun postInviteCandidates(
        link: PeerLink,
        invite: InviteLink,
        payload: String,
    ) {
        val batch = decodeCandidates(payload)
        log("candidates x${batch.size} to ${link.peer.deviceId.take(8)} (invite)")
        // A refusal leaves the link and the session untouched; only the log records it.
        when (val result = invites.postCandidates(invite.inviteId, invite.negotiationId, batch)) {
            is AppResult.Success -> Unit
            is AppResult.Failure -> log("invite candidates refused for ${link.peer.deviceId.take(8)}")
        }
    }

    internal class InviteLink(
        val inviteId: String,
        val negotiationId: String,
    )
}
