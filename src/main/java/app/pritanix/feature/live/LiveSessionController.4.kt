package app.pritanix.feature.live

import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.live.LiveInviteAnswerBus
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveStickerOperation
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.domain.live.SessionCanvas
import app.pritanix.domain.live.SignalNudgeBus
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.push.AppForeground
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Singleton that owns the live session's peer links, the shared remote canvas and the retry
 * timers; it also receives signal nudges and invite answers as a listener.
 */
@Singleton
class LiveSessionController @Inject constructor(
    private val nudges: SignalNudgeBus,
    private val inviteAnswers: LiveInviteAnswerBus,
    internal val foreground: AppForeground,
) : SignalNudgeListener, LiveInviteAnswerListener {

    internal var current: Current? = null
    @Volatile internal var drawingSinceMillis: Long = 0L
    private var eagerWatch: Job? = null
    private var ensureJob: Job? = null
    private var incoming: IncomingExpectation? = null
    private var job: Job? = null
    @Volatile private var lastEnsure: EnsureRequest? = null
    @Volatile private var leftAtMillis: Long = 0L
    private var lingerJob: Job? = null
    @Volatile private var reconnectContext: ReconnectContext? = null
    @Volatile internal var retriesLeft: Int = 0
    private var retryJob: Job? = null
    @Volatile private var signallingGone: Boolean = false
    private var slowLookJob: Job? = null

    @Volatile private var viewingNoteId: String = ""
    @Volatile private var sessionNoteId: String = ""
    @Volatile private var startingNoteId: String = ""
    @Volatile internal var switchingWindowId: String = ""
    @Volatile private var eagerConversationId: String = ""

    internal val _diagnostics = MutableStateFlow(LiveDiagnostics())
    internal val links = ConcurrentHashMap<String, PeerLink>()
    internal val offered: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val roomMembers = ConcurrentHashMap<String, Set<String>>()
    private val roomInvites: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val rebuilds = ConcurrentHashMap<String, Int>()
    internal val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _remoteStrokes = MutableStateFlow(SessionCanvas())
    val remoteStrokes: StateFlow<SessionCanvas> = _remoteStrokes.asStateFlow()
    /**
     * Every read-modify-write of the remote canvas goes through editCanvas under this lock, so two
     * concurrent edits cannot overwrite each other's result.
     */
    private val canvasLock = Any()

    /**
     * A null relayedPath counts as not relayed.
     */
    private fun selectedPathRelayed(): Boolean = links.values.any { it.relayedPath == true }

    fun startEagerLink(conversationId: String, localDeviceId: String, localUserId: String) {
        // An authenticated peer is already linked; only remember the conversation.
        if (links.values.any { it.authenticated }) {
            eagerConversationId = conversationId
            return
        }
        // A note being viewed, a running start, or a backgrounded app each leave the eager link
        // unstarted.
        if (viewingNoteId.isNotBlank() || job?.isActive == true) return
        if (!foreground.isForeground) return
        eagerConversationId = conversationId
        log("preparing the eager link")
        warmUp(withSpare = true)
        start(
            conversationId = conversationId,
            noteId = null,
            sessionId = null,
            localDeviceId = localDeviceId, localUserId = localUserId,
            relayOnly = false,
        )
        // Any earlier watcher is cancelled so only one polls the foreground state.
        eagerWatch?.cancel()
        // The eager link lives only while the app stays in the foreground.
        eagerWatch = sessionScope.launch {
            while (isActive) {
                // Polled once a second, so stop can come up to a second after the app leaves the
                // foreground.
                delay(1_000)
                if (!foreground.isForeground) {
                    log("the eager link ends with the app")
                    stop()
                    break
                }
            }
        }
    }

    /**
     * Listeners are unregistered first, so no nudge or invite answer reaches this controller while
     * its state is being torn down.
     */
    fun stop() {
        nudges.unregister(this)
        inviteAnswers.unregister(this)
        incoming = null
        // The session and peer list are read before current and links are cleared below, so the
        // launched coroutine still sees them.
        val leaving = current
        val peers = links.keys.toList()
        if (leaving != null && peers.isNotEmpty()) {
            sessionScope.launch {
                for (deviceId in peers) {
                    log("${leaving.deviceId} leaves the session with $deviceId")
                }
            }
        }
        ensureJob?.cancel()
        ensureJob = null
        job?.cancel()
        job = null
        retryJob?.cancel()
        retryJob = null
        slowLookJob?.cancel()
        slowLookJob = null
        lingerJob?.cancel()
        lingerJob = null
        eagerWatch?.cancel()
        eagerWatch = null
        eagerConversationId = ""
        leftAtMillis = 0L
        sessionNoteId = ""
        startingNoteId = ""
        switchingWindowId = ""
        setRoomId("")
        roomInvites.clear()
        roomMembers.clear()
        publishRoomPeers()
        // Heartbeats are cancelled before each connection closes; only then are the link maps
        // cleared.
        links.values.forEach { link ->
            link.heartbeat?.cancel()
            link.connection.close()
        }
        links.clear(); offered.clear(); rebuilds.clear()
        signallingGone = false
        current = null
        reconnectContext = null
        // Every peer's strokes are dropped, leaving an empty byPeer map.
        editCanvas { canvas -> canvas.byPeer.keys.fold(canvas) { acc, peer -> acc.forget(peer) } }
        update(_diagnostics) {
            it.copy(
                state = ConnectionState.IDLE,
                error = null,
                peerCount = 0,
                authenticatedPeerCount = 0,
                peerDeviceIds = emptyList(),
                peerAuthenticated = false,
                selectedPath = null,
                lastFailure = null,
            )
        }
    }

    private fun editCanvas(block: (SessionCanvas) -> SessionCanvas) {
        synchronized(canvasLock) {
            _remoteStrokes.value = block(_remoteStrokes.value)
        }
    }

    fun acknowledge(strokeIds: Set<String>, stickerIds: Set<String> = emptySet()) {
        // Empty sets return early so the canvas flow does not emit an unchanged copy.
        if (strokeIds.isEmpty() && stickerIds.isEmpty()) return
        editCanvas { canvas ->
            canvas.copy(
                byPeer = canvas.byPeer
                    .mapValues { (_, peer) -> peer.copy(strokes = peer.strokes.remove(strokeIds, stickerIds)) }
                    // Peers left with nothing on the canvas are dropped.
                    .filterValues { it.strokes.inProgress.isNotEmpty() || it.strokes.completedMarks.isNotEmpty() },
            )
        }
    }

    fun forgetDeparted() {
        // Only peers with a live link keep their strokes.
        val connected = links.keys.toSet()
        editCanvas { it.forgetDeparted(connected) }
    }

    fun sendStroke(operation: LiveStrokeOperation): Boolean {
        // Stamped only on the first stroke, and before the session check, so it is recorded even
        // when no session exists to send to.
        if (drawingSinceMillis == 0L) {
            drawingSinceMillis = System.currentTimeMillis()
        }
        val session = current ?: return false
        return send(
            LiveProtocol.encode(
                StrokeCodec.encode(envelope(session.session, session.deviceId, session.userId), operation)
            )
        )
    }

    fun needsImage(imageId: String): Boolean =
        links.values.any { it.authenticated && imageId !in it.imagesSent }

    fun sendSticker(sticker: Sticker, bytes: ByteArray?): Boolean {
        val session = current ?: return false
        val place = LiveStickerOperation.Place(
            sticker.stickerId,
            sticker.imageId,
            sticker.center,
            sticker.width,
            sticker.rotationDegrees,
            sticker.aspectRatio,
            sticker.text,
            sticker.frame,
        )
        var reached = false
        for (link in links.values) {
            if (!link.authenticated) continue
            // The image goes once per link; a failed chunk marks it unsent again.
            if (bytes != null && link.imagesSent.add(sticker.imageId)) {
                for (chunk in StickerCodec.chunks(sticker.imageId, bytes)) {
                    val sent = link.connection.send(
                        LiveProtocol.encode(
                            StickerCodec.encode(envelope(session.session, session.deviceId, session.userId), chunk)
                        )
                    )
                    if (!sent) {
                        link.imagesSent.remove(sticker.imageId)
                        break
                    }
                }
            }
            // The placement is sent even when a chunk failed, and after the chunks, so the image
            // can arrive first.
            val sent = link.connection.send(
                LiveProtocol.encode(
                    StickerCodec.encode(
                        envelope(session.session, session.deviceId, session.userId),
                        place as LiveStickerOperation,
                    )
                )
            )
            // send runs for every authenticated link; the result is true if at least one accepted
            // the placement, false when no link is authenticated.
            reached = reached || sent
        }
        return reached
    }

    fun withdrawSticker(stickerId: String): Boolean {
        val session = current ?: return false
        return send(
            LiveProtocol.encode(
                StickerCodec.encode(
                    envelope(session.session, session.deviceId, session.userId),
                    LiveStickerOperation.Withdraw(stickerId) as LiveStickerOperation,
                )
            )
        )
    }

    /**
     * Only one retry runs at a time. Each call spends one of retriesLeft and waits 2 s unless
     * immediately is set. With the budget of 6 from noteOpened that is up to six quick retries,
     * about 12 s, before the slow look.
     */
    private fun retryEnsureSoon(immediately: Boolean = false) {
        val request = lastEnsure ?: return
        if (retryJob?.isActive == true) return
        // Out of quick retries: fall back to the slow look.
        if (retriesLeft <= 0) {
            armSlowLook(request)
            return
        }
        retriesLeft--
        retryJob = sessionScope.launch {
            if (!immediately) delay(2_000L)
            ensure(
                request.conversationId,
                request.noteId,
                request.creatorUserId,
                request.localDeviceId,
                request.localUserId,
            )
        }
    }

    fun noteOpened() {
        retriesLeft = 6
    }

    /**
     * Acts only in the foreground and for the note last requested. If that note's peer is already
     * authenticated, announcing the return is enough; otherwise the retry budget is reset and the
     * session requested again.
     */
    fun appReturnedToForeground() {
        if (!foreground.isForeground) return
        val request = lastEnsure ?: return
        if (viewingNoteId.isBlank() || viewingNoteId != request.noteId) return
        if (_diagnostics.value.peerAuthenticated && sessionNoteId == request.noteId) {
            announceReturn(request.noteId)
            return
        }
        log("the app is back in front of this note; asking for it again")
        noteOpened()
        ensure(
            request.conversationId,
            request.noteId,
            request.creatorUserId,
            request.localDeviceId,
            request.localUserId,
        )
    }
}
