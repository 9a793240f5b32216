package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteBootstrap
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.live.decodeCandidates
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel

@Singleton
class LiveSessionController @Inject constructor(
    private val invites: LiveInviteRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {

    /** A second invitation is stopped while the first one is still being asked. */
    private val inviting = AtomicBoolean(false)

    /** Signals, per invitation, that its answer is available. */
    private val answeredInvites = ConcurrentHashMap<String, Channel<Unit>>()

    override fun onAnswerAvailable(inviteId: String): Unit {
        // trySend never suspends; an id with no registered channel is ignored, so that signal is
        // dropped.
        answeredInvites[inviteId]?.trySend(Unit)
    }

    /**
     * Creates and applies a local answer on the link, then accepts the invitation with
     * that answer and the local candidates gathered so far.
     */
    private suspend fun answerInvitation(link: PeerLink, invite: LiveInviteBootstrap, session: LiveSession, ): Boolean {
        val answer = link.connection.createAnswer() ?: run {
            log("could not make an answer")
            return false
        }
        if (!link.connection.setLocal(answer)) {
            log("could not answer the invitation")
            return false
        }
        // A null flush becomes an empty list, so the invitation is still accepted with no
        // candidates.
        val local = link.candidates.flush()?.decodeCandidates().orEmpty()
        val placed = invites.accept(
            inviteId = invite.inviteId,
            negotiationId = invite.negotiationId,
            sdpAnswer = answer.description,
            iceCandidates = local,
        )
        // Every failure from accept yields false.
        return when (placed) {
            is AppResult.Success -> true
            is AppResult.Failure -> {
                log("the invitation was already over")
                false
            }
        }
    }

    /**
     * Invites a peer to draw, unless an invitation is already in progress.
     */
    suspend fun invitePeerToDraw(session: LiveSession, localDeviceId: String, localUserId: String, ice: IceConfiguration, relayOnly: Boolean, ): Boolean {
        // Only the caller that flips the flag from false to true goes on; a concurrent call sees
        // true and returns false at once.
        if (!inviting.compareAndSet(
                /* expect = */
                false,
                /* update = */
                true,
            )) {
            log("already asking somebody to draw")
            return false
        }
        return try {
            prepareInvitation(session, localDeviceId, localUserId, ice, relayOnly)
        } finally {
            // Cleared in finally so a failure or cancellation in prepareInvitation cannot leave
            // every later invitation refused.
            inviting.set(false)
        }
    }
}
