package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.live.SignalType
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

// This file is an excerpt of LiveSessionController. It holds the recovery path for a live
// session: handling a lost peer link, restarting ICE, negotiating, and renewing the signalling
// window. The members it uses that are declared elsewhere in the class:
//   private suspend fun sendDescription(link: PeerLink, session: LiveSession, description: String, prefix: String, send: suspend (String) -> Boolean): Boolean
//   private fun abandonDescription(link: PeerLink)
//   private fun syncSession(scope: CoroutineScope, session: LiveSession, localDeviceId: String, localUserId: String, ice: IceConfiguration, relayOnly: Boolean)
//   internal fun reconnect(link: PeerLink)
//   internal suspend fun post(sessionId: String, toDeviceId: String, type: SignalType, payload: String): Boolean
//   internal fun log(line: String)
//   internal fun update(flow: MutableStateFlow<LiveDiagnostics>, block: (LiveDiagnostics) -> LiveDiagnostics)
//   class Current
//   class PeerLink
//   private class ReconnectContext
@Singleton
class LiveSessionController @Inject constructor(
    internal val signaling: LiveSignalingRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {

    internal val _diagnostics = MutableStateFlow(LiveDiagnostics())

    internal var current: Current? = null
    internal val links = ConcurrentHashMap<String, PeerLink>()
    internal val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var reconnectContext: ReconnectContext? = null
    /**
     * When set, a lost link asks for a new signalling window before negotiating again.
     * Cleared once a window has been renewed.
     */
    @Volatile private var signallingGone = false

    internal suspend fun lostLink(link: PeerLink, session: LiveSession, localDeviceId: String, localUserId: String) {
        // A link that has already been replaced only needs its heartbeat stopped.
        if (links[link.peer.deviceId] !== link) {
            link.heartbeat?.cancel()
            return
        }
        // Only the first loss of a link with an open channel tries an ICE restart. Later losses,
        // or a closed channel, fall through to a full reconnect.
        if (!link.restarted && link.connection.channelIsOpen()) {
            link.restarted = true
            link.lastSeenMillis = System.currentTimeMillis()
            if (signallingGone) {
                if (!renewWindow()) {
                    log("still no window; leaving the link to the ordinary path")
                }
            }
            if (negotiate(link, session, localDeviceId)) {
                return
            }
            // A failed negotiation may mean the window is gone. The window is renewed once and
            // negotiation retried once, and the second result is not checked.
            if (renewWindow()) {
                negotiate(link, session, localDeviceId)
            }
            return
        }
        // A full reconnect starts unauthenticated with nothing outstanding.
        link.authenticated = false
        link.outstanding = null
        reconnect(link)
    }

    private suspend fun restartIce(link: PeerLink, session: LiveSession): Boolean {
        link.connection.restartIce()
        val offer = link.connection.createOffer()
        if (offer == null) {
            log("could not make a restart offer")
            return false
        }
        // Cleared before setLocal so this offer counts as unsent until sendDescription runs.
        link.descriptionSent = false
        if (!link.connection.setLocal(offer)) {
            abandonDescription(link)
            log("could not offer a restart")
            return false
        }
        log("restarting ICE with ${link.peer.deviceId.take(8)}")
        return sendDescription(link, session, offer.description, "ice-restart:") { sdp ->
            post(session.sessionId, link.peer.deviceId, SignalType.OFFER, sdp)
        }
    }

    private suspend fun negotiate(link: PeerLink, session: LiveSession, localDeviceId: String): Boolean {
        // After renewWindow the context holds the new session, so it is preferred over the
        // caller's possibly stale one.
        val window = reconnectContext?.session ?: session
        // The side with the lower device id restarts ICE itself; the other side asks it to.
        if (localDeviceId < link.peer.deviceId) {
            return restartIce(link, window)
        }
        // BYE carrying "restart-ice" asks the lower-id peer to make the offer.
        val asked = post(window.sessionId, link.peer.deviceId, SignalType.BYE, "restart-ice")
        if (asked) {
            log("asked ${link.peer.deviceId.take(8)} to restart ICE")
        }
        return asked
    }

    private suspend fun renewWindow(): Boolean {
        // With no reconnect context there is nothing to reopen a window from.
        val context = reconnectContext ?: return false
        val conversationId = context.session.conversationId
        val noteId = context.session.noteId
        log("no window to negotiate in; asking for another")
        return when (val next = signaling.open(conversationId, noteId)) {
            is AppResult.Success -> {
                val session = next.value
                current = Current(session, context.localDeviceId, context.localUserId)
                // Storing the new session here is what lets a later negotiate post into the
                // renewed window.
                reconnectContext = context.copy(sessionScope = sessionScope, session = session)
                signallingGone = false
                update(_diagnostics) { it.copy(sessionId = session.sessionId) }
                syncSession(
                    sessionScope,
                    session,
                    context.localDeviceId,
                    context.localUserId,
                    context.ice,
                    context.relayOnly,
                )
                log("window renewed: ${session.sessionId}")
                true
            }
            is AppResult.Failure -> {
                log("could not get a window: ${next.error}")
                false
            }
        }
    }
}
