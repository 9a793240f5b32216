package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteBootstrap
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.SignalNudgeListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.webrtc.SessionDescription

@Singleton
class LiveSessionController @Inject constructor(
    internal val signaling: LiveSignalingRepository,
    internal val invites: LiveInviteRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {
    private companion object

    /**
     * The last ICE configuration in use; reused as long as it is still usable.
     */
    @Volatile private var cachedIce: IceConfiguration? = null

    internal var current: Current? = null

    /**
     * Everything a reconnect needs to rebuild the current session.
     */
    @Volatile private var reconnectContext: ReconnectContext? = null

    /**
     * Whether signalling has been lost; cleared when an invitation is answered.
     */
    @Volatile private var signallingGone = false

    private val outstandingInvite = AtomicReference<OutstandingInvite>()
    private val preparedInvites = ConcurrentHashMap<String, PreparedInvite>()
    internal val _diagnostics = MutableStateFlow(LiveDiagnostics())
    /**
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    internal val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Accepts an incoming invitation and answers the inviter's offer. Returns false
     * when the invitation cannot be answered.
     */
    suspend fun answerInvite(
        invite: LiveInviteBootstrap,
        localUserId: String,
        localDeviceId: String,
        relayOnly: Boolean,
        prefetchedIce: IceConfiguration?,
    ): Boolean {
        // An invitation without the inviter's device id or identity key is refused before anything
        // is stored or any network call is made, so no session is created without a peer to prove.
        if (invite.fromDeviceId.isBlank() || invite.fromIdentityPublicKey.isBlank()) {
            log("invitation without a peer to prove; refused")
            return false
        }

        // The prepared entry is removed even when its negotiation id differs; a mismatched one is
        // dropped and the invitation is handled as if nothing had been prepared.
        val prepared = preparedInvites.remove(invite.inviteId)
            ?.takeIf { it.bootstrap.negotiationId == invite.negotiationId }
        // Built from the invitation alone, the session has zero creation and join times and the
        // inviter as its only member.
        val session = prepared?.session ?: LiveSession(
            sessionId = invite.sessionId,
            conversationId = invite.conversationId,
            noteId = invite.noteId,
            initiatorDeviceId = invite.fromDeviceId,
            createdAtEpochMillis = 0L,
            expiresAtEpochMillis = invite.expiresAtMillis,
            joinedAtEpochMillis = 0L,
            members = listOf(
                LiveMember(invite.fromUserId, invite.fromDeviceId, invite.fromIdentityPublicKey),
            ),
        )

        val ready = prepared?.connection
        // ICE is chosen in order: prepared or cached, then prefetched, then issued for the invite,
        // then from the session. The cached and prefetched configurations are each checked for
        // usability at the current time.
        val ice = (prepared?.ice ?: cachedIce)
            ?.takeIf { iceUsable(it, System.currentTimeMillis()) }
            ?: prefetchedIce?.takeIf { iceUsable(it, System.currentTimeMillis()) }
            ?: when (val issued = invites.ice(invite.inviteId)) {
                is AppResult.Success -> issued.value
                is AppResult.Failure -> {
                    // Fall back to the session's ICE configuration, joining it first when there is one.
                    if (invite.sessionId.isNotBlank()) {
                        // A failed join is ignored; the session's ICE configuration is still
                        // requested.
                        runCatching { signaling.join(invite.sessionId) }
                    }
                    when (val viaSession = signaling.ice(invite.sessionId)) {
                        is AppResult.Success -> viaSession.value
                        is AppResult.Failure -> {
                            log("no ICE configuration")
                            return false
                        }
                    }
                }
            }
        cachedIce = ice
        current = Current(session, localDeviceId, localUserId)
        reconnectContext = ReconnectContext(sessionScope, session, localDeviceId, localUserId, ice, relayOnly)

        val peer = LiveMember(invite.fromUserId, invite.fromDeviceId, invite.fromIdentityPublicKey)
        val inviteLink = InviteLink(invite.inviteId, invite.negotiationId)
        val link = link(
            sessionScope,
            peer,
            session,
            localDeviceId,
            localUserId,
            ice,
            relayOnly,
            ready,
            inviteLink,
        ).also { it.lastSeenMillis = System.currentTimeMillis() }

        // Only an unprepared invitation applies the offer here. A prepared one reuses its
        // connection as it is.
        if (prepared == null) {
            if (!link.connection.setRemote(
                    SessionDescription(
                        SessionDescription.Type.OFFER,
                        invite.offer,
                    ),
                )
            ) {
                log("the invitation's offer did not apply")
                return false
            }
        }
        if (!answerInvitation(link, invite, session)) return false

        // Remember the answered invitation until it expires.
        outstandingInvite.set(
            OutstandingInvite(invite.inviteId, invite.expiresAtMillis, invite.conversationId, invite.noteId),
        )
        // Candidates are consumed only after the answer has been sent.
        consumeInviteCandidates(link, inviteLink, session)
        signallingGone = false
        update(_diagnostics) { it.copy(sessionId = session.sessionId) }
        // Join the session in the background, then keep it in sync.
        sessionScope.launch {
            // A failed join is ignored, and syncing starts regardless.
            runCatching { signaling.join(session.sessionId) }
            syncSession(sessionScope, session, localDeviceId, localUserId, ice, relayOnly)
        }
        // Only the first 8 characters of the device id are logged.
        log("answering an invitation from ${invite.fromDeviceId.take(8)}")
        return true
    }

    /**
     * Ties a peer link to the invitation it answers.
     */
    class InviteLink(val inviteId: String, val negotiationId: String)

    /**
     * An answered invitation with the conversation and note it belongs to.
     */
    private class OutstandingInvite(
        val inviteId: String,
        val expiresAtMillis: Long,
        val conversationId: String,
        val noteId: String,
    ) {
        /**
         * The check is strict, so an invitation whose expiry equals now is no longer live.
         */
        fun isLive(now: Long): Boolean = expiresAtMillis > now
    }

}
