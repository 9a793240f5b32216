package app.pritanix.feature.live

import app.pritanix.domain.live.LiveFailure
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.live.SignalType
import app.pritanix.domain.push.AppForeground
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class LiveSessionController @Inject constructor(
    private val foreground: AppForeground,
) : SignalNudgeListener, LiveInviteAnswerListener {

    /** The session this process is in, if any. */
    private var current: Current? = null

    private var lingerJob: Job? = null

    /** What a rebuild needs to reach the same peer again. */
    @Volatile
    private var reconnectContext: ReconnectContext? = null

    /** Set when the signalling transport itself has gone, and no rebuild can reach anyone. */
    @Volatile
    private var signallingGone = false

    /** The note on screen; blank when none is. */
    @Volatile
    private var viewingNoteId: String = ""

    /** The note the current session belongs to. */
    @Volatile
    private var sessionNoteId: String? = null

    /** What is going on, for the canvas and the banner. */
    private val _diagnostics = MutableStateFlow(LiveDiagnostics())

    /** Every live link, by peer deviceId. */
    private val links = ConcurrentHashMap<String, PeerLink>()

    /**
     * How many times each peer's link has been rebuilt this session. A flapping
     * link would otherwise tear and rebuild forever; past the limit the session
     * stops instead.
     */
    private val rebuilds = ConcurrentHashMap<String, Int>()

    /** Nudged whenever a link is being rebuilt. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Rebuilds a lost link to the same peer on a fresh handshake, or ends the
     * session, with a reason, when that is not possible.
     */
    private fun reconnect(link: PeerLink) {
        // In the background the link is left untouched, heartbeat included.
        if (!foreground.isForeground()) {
            log("not rebuilding ${link.peer.deviceId.take(8)}: the app is not in front of anybody")
            return
        }
        // The far side sent a goodbye in this window. They ended the link,
        // so there is nothing here to rebuild.
        val them = reconnectContext?.session?.let { saidGoodbyeIn(it.sessionId, link.peer.deviceId) } ?: false
        if (them) {
            log("not rebuilding ${link.peer.deviceId.take(8)}: they ended the link in this window")
            drop(link, keepSession = true)
            return
        }
        // Every path below this point has already stopped the heartbeat and cleared this peer from
        // the canvas.
        link.heartbeat?.cancel()
        editCanvas { it.forget(link.peer.deviceId) }
        if (signallingGone) {
            // The transport cannot carry a handshake, so there is no window to rebuild in.
            links.remove(link.peer.deviceId, link)
            link.connection.close()
            editCanvas { it.forget(link.peer.deviceId) }
            log("link lost with no window to rebuild it in")
            stop()
            _diagnostics.value = LiveDiagnostics(
                state = ConnectionState.FAILED,
                failure = LiveFailure.CONNECTION_LOST,
                log = _diagnostics.value.log,
            )
            // Try to set the session up again shortly.
            retryEnsureSoon()
            return
        }
        val context = reconnectContext
        if (context == null) {
            drop(link)
            return
        }
        if (!links.remove(link.peer.deviceId, link)) return // already replaced or torn
        // The count rises only after this link was removed, so a stale or already-replaced link
        // never uses up a rebuild.
        val count = (rebuilds[link.peer.deviceId] ?: 0) + 1
        rebuilds[link.peer.deviceId] = count
        // The fifth rebuild for one peer ends the session, so each peer gets four rebuilds per
        // session.
        if (count > 4) {
            // Too many rebuilds for this peer: give up on the session.
            link.connection.close()
            editCanvas { it.forget(link.peer.deviceId) }
            endSession("could not rebuild the link to ${link.peer.deviceId.take(8)}")
            return
        }
        link.connection.close()
        editCanvas { it.forget(link.peer.deviceId) }
        // Report what is still proven once this link is gone.
        _diagnostics.update { d ->
            val c = proven()
            // The state and counts are taken after this link left the map, so they count only the
            // links still in place. With no proven peer left the state falls back to CONNECTING.
            d.copy(
                state = if (c == 0) ConnectionState.CONNECTING else ConnectionState.CONNECTED,
                peersConnected = links.size,
                peersProven = c,
                provenPeers = provenIdentities(),
                hasProvenPeer = c > 0,
                failure = LiveFailure.CONNECTION_LOST,
            )
        }
        log("reconnecting ${link.peer.deviceId.take(8)}")
        // The channel is conflated, so several rebuilds close together leave only one pending
        // nudge.
        wake.trySend(Unit)
        // Both sides compare the same two ids as strings, so exactly one of them offers. With "a1"
        // and "b2", "a1" offers and "b2" sends the reset goodbye.
        if (context.localDeviceId < link.peer.deviceId) {
            // The offer runs on the context's scope, so this method returns before the handshake
            // starts.
            context.scope.launch {
                offerTo(
                    context.scope, link.peer, context.session,
                    context.localDeviceId, context.localUserId, context.ice, context.relayOnly,
                )
            }
        } else {
            // The lower id offers; ask the peer with a reset goodbye to rebuild.
            context.scope.launch {
                // The session ends only if the goodbye could not be posted, no link is left, and
                // the session is still the one this rebuild belongs to. A newer session is never
                // ended from here.
                if (!post(context.session.sessionId, link.peer.deviceId, SignalType.BYE, "reset") &&
                    links.isEmpty() && current?.session?.sessionId == context.session.sessionId
                ) {
                    // The peer could not be asked and no link is left.
                    endSession("could not ask ${link.peer.deviceId.take(8)} to rebuild")
                }
            }
        }
    }

    /** Test hook only: force a rebuild of the link to this peer. */
    internal fun simulateTransportFailureForTest(peerDeviceId: String) {
        // This goes through the same checks as a real loss, including the foreground check.
        links[peerDeviceId]?.let { reconnect(it) }
    }

    /** Test hook only: force the same cleanup as a lost heartbeat. */
    internal suspend fun simulateHeartbeatLossForTest(peerDeviceId: String) {
        val link = links[peerDeviceId] ?: return
        val context = reconnectContext ?: return
        lostLink(link, context.session, context.localDeviceId, context.localUserId)
    }

    /** Test hook only: whether the linger job is running. */
    internal fun lingerArmedForTest(): Boolean = lingerJob?.isActive == true

    /**
     * Test hook only: whether an incoming call for this note has to end itself
     * because no note is on screen.
     */
    internal fun shouldEndIncomingWithoutCanvas(forNoteId: String): Boolean =
        viewingNoteId.isBlank() && sessionNoteId == forNoteId
}
