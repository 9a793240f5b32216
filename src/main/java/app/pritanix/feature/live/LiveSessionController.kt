/*
 * Runs live shared drawing between devices over WebRTC data channels. It opens or joins a
 * signalling session (a "window") for a note, fetches an ICE configuration, builds one PeerLink
 * per remote device, and exchanges offers, answers and candidates either through the signalling
 * repository or through invitations. Each peer must answer a signed challenge before its strokes,
 * stickers and room messages reach the shared SessionCanvas, the room flows or the diagnostics.
 * The public entry points, the nudge and network callbacks and the coroutines in sessionScope all
 * share the mutable state (links, current, reconnectContext, the room and the job handles), and
 * stop() resets all of it, which is why start() calls stop() first. A lost link is first
 * renegotiated in place with an ICE restart while its data channel is still open; otherwise the
 * lower device id offers a fresh link, and the session ends after too many rebuilds.
 */
package app.pritanix.feature.live

import android.content.Context
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.live.CandidateBatcher
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.ImageAssembly
import app.pritanix.domain.live.LiveFailure
import app.pritanix.domain.live.LiveInvite
import app.pritanix.domain.live.LiveInviteAnswerBus
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteBootstrap
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveInviteStatus
import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.LiveStickerOperation
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.domain.live.NetworkChange
import app.pritanix.domain.live.NetworkChanges
import app.pritanix.domain.live.PeerAuthentication
import app.pritanix.domain.live.PeerChallenge
import app.pritanix.domain.live.PeerIdentity
import app.pritanix.domain.live.PeerRejection
import app.pritanix.domain.live.PeerSigner
import app.pritanix.domain.live.RoomEvent
import app.pritanix.domain.live.SessionCanvas
import app.pritanix.domain.live.Signal
import app.pritanix.domain.live.SignalNudge
import app.pritanix.domain.live.SignalNudgeBus
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.live.SignalType
import app.pritanix.domain.live.decodeCandidates
import app.pritanix.domain.live.encodeCandidates
import app.pritanix.domain.push.AppForeground
import app.pritanix.feature.live.wire.AuthChallengeDto
import app.pritanix.feature.live.wire.AuthResponseDto
import app.pritanix.feature.live.wire.EnvelopeDto
import app.pritanix.feature.live.wire.HeartbeatPongDto
import app.pritanix.feature.live.wire.LinkProbeDto
import app.pritanix.feature.live.wire.RoomCommittedDto
import app.pritanix.feature.live.wire.RoomInviteDto
import app.pritanix.feature.live.wire.RoomJoinDto
import app.pritanix.feature.live.wire.RoomLeaveDto
import app.pritanix.feature.live.wire.SessionHelloDto
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

/**
 * There is one instance per process. All background work runs in sessionScope, which uses a
 * SupervisorJob on Dispatchers.IO, so a failing child does not cancel its siblings and none of
 * this work is tied to the main thread. The class also receives callbacks as a SignalNudgeListener
 * (onNudge) and a LiveInviteAnswerListener (onAnswerAvailable). It is registered with the nudge
 * bus at construction and again on every start, and stop() unregisters it from both buses.
 */
@Singleton
class LiveSessionController @Inject constructor(
    @param:ApplicationContext private val context: Context,
    internal val signaling: LiveSignalingRepository,
    private val signer: PeerSigner,
    private val nudges: SignalNudgeBus,
    private val networkChanges: NetworkChanges,
    private val stickers: StickerRepository,
    internal val invites: LiveInviteRepository,
    private val inviteAnswers: LiveInviteAnswerBus,
    internal val foreground: AppForeground,
    private val identityRepository: IdentityRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {

    /**
     * MAX_LINK_REBUILDS caps how many times reconnect rebuilds the link to one peer before the
     * session is ended. ROOM_RETRY_MIN_MILLIS and ROOM_RETRY_MAX_MILLIS bound the wait in
     * followRoom's reopen loop.
     */
    private companion object {
        const val CHALLENGE_RESENDS = 2
        const val CHALLENGE_RESEND_MILLIS = 1_200L
        const val CHANNEL_OPEN_TIMEOUT_MILLIS = 25_000L
        const val ENSURE_RETRY_DELAY_MILLIS = 10_000L
        const val IDLE_POLL_INTERVAL_MILLIS = 60_000L
        const val MAX_LINK_REBUILDS = 4
        const val MAX_LOG_LINES = 60
        const val MAX_REMEMBERED_SIGNALS = 256
        const val PEER_WAIT_MILLIS = 60_000L
        const val POLL_INTERVAL_MILLIS = 1_000L
        /**
         * This is the BYE payload asking the peer to discard its link and build a new one. apply
         * ignores it while the receiving link is younger than 15 s.
         */
        const val RESET = "reset"
        const val RESET_GRACE_MILLIS = 15_000L
        const val ROOM_RETRY_MAX_MILLIS = 8_000L
        const val ROOM_RETRY_MIN_MILLIS = 500L
        const val ROOM_SAFETY_POLL_MILLIS = 5_000L
        const val SIGNAL_POST_TIMEOUT_MILLIS = 10_000L
        /**
         * This marker is stored in switchingWindowId when ensure moves an already connected device
         * to another note's window before that window's session id is known.
         */
        const val SWITCHING = "switching"
    }

    /**
     * This is the single invitation this device has sent or answered. While it is live,
     * stopUnlessFor keeps the connection for its note, ensure counts its note as alive, and
     * prepareInvitation refuses to send another invitation.
     */
    private class OutstandingInvite(
        val inviteId: String,
        val expiresAtMillis: Long,
        val conversationId: String,
        val noteId: String,
    ) {
        /**
         * The comparison is strict, so an invitation counts as over at its exact expiry instant:
         * with expiresAtMillis 5000 and now 5000 the result is false.
         */
        fun isLive(now: Long): Boolean = expiresAtMillis > now
    }

    /**
     * This value is read only when a WebRtcConnection is built (a spare, a prepared invitation or
     * a new link). Changing it therefore affects only connections created afterwards.
     */
    var avoidRelay: Boolean = false

    /**
     * This is the last ICE configuration obtained by run, answerInvite or prepareInvite. Each of
     * them, and buildSpare, reuses it only while iceUsable says it has not expired. stop() does
     * not clear it.
     */
    @Volatile
    private var cachedIce: IceConfiguration? = null

    /**
     * These are the session and identities that outgoing envelopes are built from. While it is
     * null, sendStroke, sendSticker and withdrawSticker return false, and announceReturn,
     * appLeftForeground and committed do nothing. run, answerInvite and renewWindow replace it;
     * stop clears it.
     */
    internal var current: Current? = null

    /**
     * This is 0 until the first stroke after start, when sendStroke records the current time.
     */
    @Volatile
    internal var drawingSinceMillis: Long = 0L

    /**
     * This watcher is started by startEagerLink. It stops everything once the app is no longer in
     * the foreground, checking once a second.
     */
    private var eagerWatch: Job? = null

    /**
     * ensure's launched work clears this field as its first step. The "already ensuring" check
     * therefore only holds between the launch and the moment the coroutine begins.
     */
    private var ensureJob: Job? = null

    @Volatile
    private var factory: PeerConnectionFactory? = null

    /**
     * When true, challenges from peers are answered by forged(), which signs with a newly
     * generated key instead of through signer.
     */
    var forgeSignatures: Boolean = false

    /**
     * This is a session expected to arrive by nudge. onNudge consumes it and starts that session
     * when a nudge names the same conversation and note. stop clears it.
     */
    private var incoming: IncomingExpectation? = null

    /**
     * This is the work started by onIncomingNudge. Its completion handler clears it, together with
     * incomingWithoutCanvasNoteId, but only if the field still holds that same job.
     */
    private var incomingWithoutCanvasJob: Job? = null

    /**
     * This job runs run() for the latest start or window switch. Many checks read job?.isActive as
     * "a session start or sync is under way". Coroutines launched in run's own scope are children
     * of it, so the job stays active while they run.
     */
    private var job: Job? = null

    /**
     * This is the last ensure request. retryEnsureSoon, armSlowLook and appReturnedToForeground
     * replay it. It survives stop so that a failed session can be retried.
     */
    @Volatile
    private var lastEnsure: EnsureRequest? = null

    /**
     * This records when the linger window began; 0 means the connection is not lingering. ensure,
     * run and stop reset it to 0.
     */
    @Volatile
    private var leftAtMillis: Long = 0L

    private var lingerJob: Job? = null

    /**
     * This holds what a lost link needs to be rebuilt or renegotiated. Its session takes
     * precedence in postCandidates and negotiate, so after renewWindow the new window is used even
     * by links made in the old one.
     */
    @Volatile
    private var reconnectContext: ReconnectContext? = null

    /**
     * This is the budget of quick ensure retries. It is set to 6 by a new ensure request, by
     * noteOpened, by a successful peer authentication and by the slow look. retryEnsureSoon spends
     * one per retry.
     */
    @Volatile
    internal var retriesLeft: Int = 0

    private var retryJob: Job? = null

    /**
     * envelope() increments this under synchronized(this). stop never resets it, so sequence
     * numbers keep rising across sessions for the life of the process.
     */
    private var sequence: Long = 0L

    /**
     * This is set by endSession when authenticated peers remain after the signalling window is
     * gone. While it is set, lostLink asks for a new window first, and reconnect ends the session
     * instead of rebuilding the link.
     */
    @Volatile
    private var signallingGone = false

    private var slowLookJob: Job? = null

    /**
     * This is a connection built ahead of need by buildSpare, for link() to take. It is read and
     * replaced only under spareLock, together with spareBuiltAtMillis and spareIce.
     */
    @Volatile
    private var spare: WebRtcConnection? = null

    private var spareBuiltAtMillis: Long = 0L

    private var spareIce: IceConfiguration? = null

    @Volatile
    internal var stepOutWatch: Job? = null

    /**
     * steppingOut sets this to now plus two minutes; stepOutRemaining gives what is left of it.
     */
    @Volatile
    internal var steppedOutUntil: Long = 0L

    /**
     * peerFactory reads this only once, when the shared factory is first built.
     */
    var verboseLogging: Boolean = false

    @Volatile
    private var incomingWithoutCanvasNoteId = ""

    /**
     * Holds an OutstandingInvite or null; set when an invitation is sent or answered, cleared by
     * answerFromInvite once the invitation leaves PENDING.
     */
    private val outstandingInvite = AtomicReference<OutstandingInvite?>(null)

    /**
     * invitePeerToDraw flips this with compareAndSet, so at most one prepareInvitation runs at a
     * time.
     */
    private val inviting = AtomicBoolean(false)

    /**
     * These are answers built ahead of need, keyed by invite id. An entry exists only after
     * prepareInvite has fully succeeded. answerInvite removes the entry whether or not it uses it.
     */
    private val preparedInvites = ConcurrentHashMap<String, PreparedInvite>()

    /**
     * These are preparations still in flight, keyed by invite id. Each removes itself on
     * completion, and only if it is still the job stored under its key.
     */
    private val preparingInvites = ConcurrentHashMap<String, Job>()

    /**
     * This is the note open in the editor, or blank when none is. It decides whether offers are
     * answered, whether rooms are announced or joined, and which frames onFrame drops.
     */
    @Volatile
    private var viewingNoteId = ""

    /**
     * This is the note of the current window, taken from the session in run. It is blank when stop
     * has run or the session has no note.
     */
    @Volatile
    private var sessionNoteId = ""

    /**
     * This is the note a start is under way for. It is set by start and by ensure's switch, and
     * cleared once run has its session.
     */
    @Volatile
    private var startingNoteId = ""

    /**
     * This is non-blank while a window change is in progress: either SWITCHING or the nudge's
     * session id. While it is set, offerTo refuses to offer into any other session. run clears it
     * once it has a session or has failed.
     */
    @Volatile
    internal var switchingWindowId = ""

    @Volatile
    private var eagerConversationId = ""

    /**
     * Each invitation this device sent has a conflated channel here. onAnswerAvailable pokes it so
     * that answerFromInvite polls at once instead of waiting out its current pause.
     */
    private val answeredInvites = ConcurrentHashMap<String, Channel<Unit>>()

    internal val _diagnostics = MutableStateFlow(LiveDiagnostics())

    val diagnostics: StateFlow<LiveDiagnostics> = _diagnostics.asStateFlow()

    private val factoryLock = Any()

    private val spareLock = Any()

    /**
     * This maps each remote device id to its link. link() inserts with putIfAbsent, so each device
     * has at most one link. drop, rebuildFromScratch and reconnect remove entries.
     */
    internal val links = ConcurrentHashMap<String, PeerLink>()

    /**
     * These are the device ids already treated as offered to. stop, a plain goodbye and a rebuild
     * remove them.
     */
    internal val offered: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * This maps session id to device id to the createdAt of that device's latest plain BYE.
     * rememberGoodbye keeps only one session's map at a time.
     */
    private val goodbyes = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()

    private val _room = MutableStateFlow("")

    val room: StateFlow<String> = _room.asStateFlow()

    private val _roomPeers = MutableStateFlow<Set<String>>(emptySet())

    val roomPeers: StateFlow<Set<String>> = _roomPeers.asStateFlow()

    /**
     * onFrame emits with tryEmit, which never suspends. Once 16 commits are buffered for a
     * collector that lags behind, further commits are dropped.
     */
    private val _commits = MutableSharedFlow<RoomCommit>(extraBufferCapacity = 16)

    val commits: SharedFlow<RoomCommit> = _commits.asSharedFlow()

    /**
     * This maps room id to the device ids seen joining that room. Maps for rooms other than the
     * current one stay until stop clears them all.
     */
    private val roomMembers = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * Its keys have the form "session:peer:room" and make announceRoom send at most once per
     * triple. leaveRoom removes the keys ending in the room it leaves, so a later return announces
     * again.
     */
    private val roomInvites: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * This counts reconnect rebuilds per peer. A successful authentication of that peer clears its
     * count, and stop clears them all.
     */
    private val rebuilds = ConcurrentHashMap<String, Int>()

    /**
     * A single ledger is passed to every PeerAuthentication.verify call for the life of the
     * process; stop does not replace it.
     */
    private val ledger = PeerAuthentication.NonceLedger()

    private val random = SecureRandom()

    internal val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * These subscriptions last as long as the singleton. Whenever the app comes to the foreground,
     * appReturnedToForeground runs, and every network change reaches onNetworkChanged.
     */
    init {
        sessionScope.launch { networkChanges.changes.collect { change -> onNetworkChanged(change) } }
        nudges.register(this)
        sessionScope.launch {
            foreground.changes.collect { foreground ->
                if (foreground) appReturnedToForeground()
            }
        }
    }

    /**
     * The channel is conflated, so any number of trySend calls leave at most one pending wake-up.
     * waitOrWake consumes it, cutting its 1 s or 60 s wait short.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * This channel is conflated. followRoom waits on it between reopen attempts, and receiving
     * from it reopens the room at once and resets the backoff. onNetworkChanged sends on it
     * whenever the network comes back.
     */
    private val roomKick = Channel<Unit>(Channel.CONFLATED)

    private val _inEditor = MutableStateFlow(false)

    val inEditor: StateFlow<Boolean> = _inEditor.asStateFlow()

    /**
     * This is changed only through editCanvas. Holding canvasLock around the read-modify-write
     * keeps concurrent frames from overwriting each other's updates.
     */
    private val _remoteStrokes = MutableStateFlow(SessionCanvas())

    val remoteStrokes: StateFlow<SessionCanvas> = _remoteStrokes.asStateFlow()

    private val canvasLock = Any()

    /** After a pause, looks for the note's peer once more if the note is still being viewed in the
     *  foreground and no link has come up or been authenticated. */
    private fun armSlowLook(request: EnsureRequest) {
        // Only one slow look is pending at a time, so repeated exhausted retries do not stack
        // further 20-second timers.
        if (slowLookJob?.isActive == true) return
        slowLookJob = sessionScope.launch {
            delay(20_000L)
            if (!foreground.isForeground) return@launch
            if (viewingNoteId != request.noteId) return@launch
            // The look happens only if nothing is currently starting or syncing and no peer has
            // authenticated.
            if (job?.isActive != true && !_diagnostics.value.peerAuthenticated) {
                // Refilling the budget lets retryEnsureSoon make six more 2-second retries after
                // this ensure before the next slow look is armed.
                retriesLeft = 6
                log("looking again for this note (1 of 3)")
                ensure(
                    request.conversationId,
                    request.noteId,
                    request.creatorUserId,
                    request.localDeviceId,
                    request.localUserId,
                )
            }
        }
    }

    internal fun onNetworkChanged(change: NetworkChange) {
        // A lost network is only logged and no link is torn down. Only a regained connection
        // triggers any work.
        if (!change.connected) {
            log("network lost")
            return
        }
        log("network changed")
        // With no links, any pending retry is cancelled first, because retryEnsureSoon does
        // nothing while retryJob is active. The retry then runs without its 2-second delay and
        // spends one unit of the budget, or arms a slow look if the budget is empty.
        if (links.isEmpty()) {
            retryJob?.cancel()
            retryJob = null
            retryEnsureSoon(true)
            roomKick.trySend(Unit)
            return
        }
        roomKick.trySend(Unit)
        // The context is read once, so every link in this pass renegotiates in the same window
        // even if renewWindow replaces reconnectContext meanwhile.
        val context = reconnectContext
        links.values.forEach { link ->
            if (context != null && link.connection.channelIsOpen()) {
                // The data channel is still up: try an in-place renegotiation first.
                link.restarted = true
                link.lastSeenMillis = System.currentTimeMillis()
                log("network changed; renegotiating with ${link.peer.deviceId.take(8)}")
                sessionScope.launch {
                    // Renegotiation is tried in the current window first. If that fails, for
                    // example because the post is refused, renewWindow opens a new window and
                    // renegotiation is tried once more there. If no window can be opened, the link
                    // is rebuilt through reconnect.
                    if (negotiate(link, context.session, context.localDeviceId)) return@launch
                    if (renewWindow()) {
                        negotiate(link, context.session, context.localDeviceId)
                    } else {
                        reconnect(link)
                    }
                }
            } else {
                reconnect(link)
            }
        }
    }

    /**
     * This is double-checked creation on the volatile field: one factory is built, with the
     * verboseLogging value at that moment, and every connection made here shares it.
     */
    private fun peerFactory(): PeerConnectionFactory =
        factory ?: synchronized(factoryLock) { factory ?: WebRtcConnection.factory(context, verboseLogging).also { factory = it } }

    /** Warm the factory and, optionally, a spare connection to the cached ICE configuration
     *  in the session scope. Failures are ignored. */
    fun warmUp(withSpare: Boolean = false) {
        // runCatching swallows any failure in building the factory or the spare. A spare is built
        // only when a usable cachedIce exists.
        sessionScope.launch {
            runCatching {
                peerFactory()
                if (withSpare) buildSpare()
            }
        }
    }

    private fun buildSpare() {
        val now = System.currentTimeMillis()
        // Without an unexpired cached ICE configuration no spare is built.
        val ice = cachedIce?.takeIf { iceUsable(it, now) } ?: return
        synchronized(spareLock) {
            // A spare younger than a minute is kept; an older one is closed and replaced. For
            // example, a spare built at t=0 is kept on a call at t=30 s and replaced on a call at
            // t=70 s.
            if (spare != null && now - spareBuiltAtMillis < 60_000L) return
            spare?.close()
            spare = WebRtcConnection(peerFactory(), ice, false, avoidRelay, 1) { log("spare $it") }
            spareBuiltAtMillis = now
            spareIce = ice
        }
        log("a connection is gathering ahead of its link")
        // The timer captures the exact connection built here. If link() took it, or a newer spare
        // replaced it, the identity check fails and the timer closes nothing.
        val held = spare
        sessionScope.launch {
            // A spare still unused after a minute is closed.
            delay(60_000L)
            synchronized(spareLock) {
                if (spare === held) {
                    spare?.close()
                    spare = null
                }
            }
        }
    }

    /**
     * Every call clears the spare. It is handed out only if it is under a minute old, the link is
     * not relay-only, and its ICE configuration equals the requested one; otherwise it is closed
     * and null is returned.
     */
    private fun takeSpare(ice: IceConfiguration, relayOnly: Boolean): WebRtcConnection? = synchronized(spareLock) {
        val taken = spare ?: return null
        spare = null
        val fresh = System.currentTimeMillis() - spareBuiltAtMillis < 60_000L
        if (!fresh || relayOnly || spareIce != ice) {
            taken.close()
            return null
        }
        taken
    }

    internal fun dropSpare() = synchronized(spareLock) {
        spare?.close()
        spare = null
    }

    /**
     * The setter republishes roomPeers, so the peer set always follows the current room.
     */
    private var roomId: String
        get() = _room.value
        set(value) {
            _room.value = value
            publishRoomPeers()
        }

    private fun publishRoomPeers() {
        // A blank room gives an empty set. Otherwise this is a copy of that room's members, or
        // empty if nobody has joined it.
        _roomPeers.value = _room.value.takeIf(String::isNotBlank)?.let { roomMembers[it]?.toSet() } ?: emptySet()
    }

    fun start(
        conversationId: String,
        noteId: String?,
        sessionId: String?,
        localDeviceId: String,
        localUserId: String,
        relayOnly: Boolean,
    ) {
        // Every start tears down all links. That is why ensure's switch and onIncomingNudge's
        // connected path relaunch job directly when they need to keep the links they already have.
        stop()
        drawingSinceMillis = 0L
        startingNoteId = noteId ?: ""
        // Both listeners are registered again because stop has just unregistered them.
        nudges.register(this)
        inviteAnswers.register(this)
        // The whole diagnostics value is replaced, so everything other than these three fields
        // goes back to the LiveDiagnostics defaults.
        _diagnostics.value = LiveDiagnostics(
            state = ConnectionState.SIGNALING,
            relayOnly = relayOnly,
            startedAtMillis = System.currentTimeMillis(),
        )
        job = sessionScope.launch {
            runReportingFailure(conversationId, noteId, sessionId, localDeviceId, localUserId, relayOnly)
        }
    }

    /**
     * Runs [run]. A failure ends only the calling job, since the scope uses a SupervisorJob, and
     * shows up as FAILED in diagnostics; a cancellation is passed on.
     */
    private suspend fun runReportingFailure(
        conversationId: String,
        noteId: String?,
        sessionId: String?,
        localDeviceId: String,
        localUserId: String,
        relayOnly: Boolean,
    ) {
        // runCatching also catches CancellationException. It is rethrown so that a cancelled job
        // ends as cancelled and is not reported as FAILED.
        runCatching {
            run(conversationId, noteId, sessionId, localDeviceId, localUserId, relayOnly)
        }.onFailure { failure ->
            if (failure is CancellationException) throw failure
            log("failed: ${failure.message ?: failure::class.simpleName}")
            _diagnostics.update { it.copy(state = ConnectionState.FAILED) }
        }
    }

    /** Marks the user as stepping out for the next two minutes. */
    fun steppingOut() {
        // The value is 120 000 ms, two minutes from now. stepOutRemaining turns it into the time
        // left.
        steppedOutUntil = System.currentTimeMillis() + 120_000L
    }

    // A nudge matching an expected incoming session starts it; nudges for
    // another session go to the incoming-offer path, and nudges for the
    // current session wake it.
    override fun onNudge(nudge: SignalNudge) {
        // A nudge from a device clears that device's goodbye in the nudge's session, so offerTo
        // will offer to it again.
        if (nudge.fromDeviceId.isNotBlank()) forgetGoodbye(nudge.sessionId, nudge.fromDeviceId)
        val pending = incoming
        // An expected incoming session is consumed by the first nudge with the same conversation
        // and note. It then joins the nudge's session id, not relay-only.
        if (pending != null &&
            nudge.conversationId == pending.conversationId &&
            nudge.noteId == pending.noteId
        ) {
            incoming = null
            start(
                pending.conversationId,
                pending.noteId,
                nudge.sessionId,
                pending.deviceId,
                pending.userId,
                relayOnly = false,
            )
            return
        }
        // A nudge naming a different session than the one in diagnostics is handled as a possible
        // incoming offer. An ANSWER for another session is dropped.
        if (nudge.sessionId != _diagnostics.value.sessionId) {
            // Answers for another session are not meant for this device.
            if (nudge.messageType == "ANSWER") return
            onIncomingNudge(nudge)
            return
        }
        log("nudged by ${nudge.fromDeviceId.take(8)}")
        // A nudge for the current session only cuts the polling wait short.
        wake.trySend(Unit)
    }

    private fun onIncomingNudge(nudge: SignalNudge) {
        // A nudge without a note id is ignored.
        val offeredNoteId = nudge.noteId?.takeIf { it.isNotEmpty() } ?: return
        // Only a device with the app in the foreground answers an offer.
        if (!foreground.isForeground) return
        if (viewingNoteId.isNotBlank() && viewingNoteId != offeredNoteId) {
            log("not answering ${nudge.fromDeviceId.take(8)}'s offer: somebody is drawing another note")
            return
        }
        // The && binds tighter than ||: the session is already being answered when its note is
        // this note and either a peer has authenticated, or a start is running for exactly this
        // session id.
        val alreadyAnswering =
            sessionNoteId == offeredNoteId &&
                (_diagnostics.value.peerAuthenticated ||
                job?.isActive == true && nudge.sessionId == _diagnostics.value.sessionId)
        val startingHere = (job?.isActive == true && startingNoteId == offeredNoteId) ||
            (incomingWithoutCanvasJob?.isActive == true &&
                incomingWithoutCanvasNoteId == offeredNoteId)
        if (alreadyAnswering || startingHere) return
        // An offer in the session already in use is not an incoming offer.
        if (nudge.sessionId.isNotEmpty() && nudge.sessionId == _diagnostics.value.sessionId) return
        // One answer at a time: an answer still in progress keeps its note.
        if (incomingWithoutCanvasJob?.isActive == true) return
        incomingWithoutCanvasNoteId = offeredNoteId
        // With no links yet, a spare connection starts gathering so that link() can take it when
        // the offer arrives.
        if (links.isEmpty()) warmUp(withSpare = true)
        incomingWithoutCanvasJob = sessionScope.launch {
            // The cached profile is tried first, then a fetched one. Without a profile nothing is
            // answered, and the completion handler clears the note again.
            val me = (identityRepository.cachedProfile() as? AppResult.Success)?.value
                ?: (identityRepository.profile() as? AppResult.Success)?.value
                ?: return@launch
            // Already connected: job is relaunched through NudgeJoiner without stop(), so the
            // links stay up. switchingWindowId is set to the nudge's session, so offerTo only
            // offers into that window until run finishes.
            if (_diagnostics.value.peerAuthenticated && links.isNotEmpty()) {
                // Answer on the links already up, treating their peers as offered.
                links.keys.forEach { offered.add(it) }
                switchingWindowId = nudge.sessionId
                job?.cancel()
                job = sessionScope.launch {
                    NudgeJoiner(this@LiveSessionController, nudge, offeredNoteId, me).run()
                }
            } else {
                log(
                    "answering ${nudge.fromDeviceId.take(8)}'s offer before the canvas is up " +
                        "(ADR 052, 60s)",
                )
                // The stop() inside start() does not cancel this coroutine, so the 60-second check
                // below still runs after the session has been restarted.
                start(
                    nudge.conversationId,
                    offeredNoteId,
                    nudge.sessionId,
                    me.deviceId,
                    me.userId,
                    relayOnly = false,
                )
                // stop() inside start cleared offered, so the device that sent the OFFER is added
                // to it only afterwards.
                if (nudge.messageType == "OFFER" && nudge.fromDeviceId.isNotBlank()) {
                    offered.add(nudge.fromDeviceId)
                }
            }
            // Give the canvas a minute to come up before ending the session.
            delay(60_000)
            if (shouldEndIncomingWithoutCanvas(offeredNoteId)) {
                log("no canvas for this note in 60s; ending it")
                stop()
            }
        }.also { task ->
            incomingWithoutCanvasJob = task
            task.invokeOnCompletion {
                if (incomingWithoutCanvasJob === task) {
                    incomingWithoutCanvasJob = null
                    incomingWithoutCanvasNoteId = ""
                }
            }
        }
    }

    /** Marks [noteId] as the note in the editor and re-announces the room if its session is up. */
    fun viewing(conversationId: String, noteId: String) {
        // Marking the note as viewed comes before announceReturn, because announceRoom only
        // announces while the viewed note is the session's note.
        viewingNoteId = noteId
        _inEditor.value = true
        announceReturn(noteId)
    }

    /**
     * The note must be the current window's note. announceRoom's dedupe keys make this resend only
     * to peers whose key a leaveRoom removed.
     */
    private fun announceReturn(noteId: String) {
        if (noteId.isBlank() || noteId != sessionNoteId) return
        val active = current ?: return
        for (link in links.values.filter { it.authenticated }) {
            announceRoom(link, active.session, active.deviceId, active.userId)
        }
    }

    /** Leaves the room, keeping the work, when the app goes to the background on the session's note. */
    fun appLeftForeground() {
        // The room is left only when the app leaves on the session's own note with at least one
        // authenticated peer. keepsWork=true makes peers hand this device's marks over instead of
        // forgetting them.
        if (viewingNoteId.isBlank() || viewingNoteId != sessionNoteId) return
        if (links.values.none { it.authenticated }) return
        current?.let { leaveRoom(it.session, it.deviceId, it.userId, keepsWork = true) }
    }

    /**
     * The user left the editor for [noteId]. With an authenticated peer and a
     * session note, the room is left and the connection lingers for a while.
     */
    fun leftCanvas(noteId: String, keepsWork: Boolean = false) {
        // A late leave for a note no longer being viewed is ignored.
        if (viewingNoteId != noteId) return
        // Clearing the note first means envelopes from now on carry no room, and announceRoom
        // stays silent.
        viewingNoteId = ""
        _inEditor.value = false
        // Without an authenticated peer or a session note, nothing more happens here: no room
        // leave and no linger.
        if (links.values.any { it.authenticated } && sessionNoteId.isNotBlank()) {
            current?.let { leaveRoom(it.session, it.deviceId, it.userId, keepsWork) }
            armLinger()
        }
    }

    /**
     * Tear the connection down when a note is opened that isn't the note it is
     * for, unless a live invitation was sent for that note. With an
     * authenticated peer the room is left and the connection lingers instead.
     */
    fun stopUnlessFor(conversationId: String, noteId: String) {
        // A live invitation for exactly this conversation and note keeps the connection, whatever
        // the session note is.
        val invited = outstandingInvite.get()
        val now = System.currentTimeMillis()
        if (invited != null && invited.isLive(now) &&
            invited.conversationId == conversationId &&
            invited.noteId == noteId
        ) {
            log("keeping the invitation's connection for this note")
            return
        }
        // Nothing happens when there are no links, no session note, or the opened note is the
        // session's note. Otherwise authenticated links linger, and unauthenticated ones are
        // stopped at once.
        if (links.isNotEmpty() && sessionNoteId.isNotBlank() && sessionNoteId != noteId) {
            if (links.values.any { it.authenticated }) {
                current?.let { leaveRoom(it.session, it.deviceId, it.userId) }
                armLinger()
            } else {
                stop()
            }
        }
    }

    /**
     * Keep the connection for a bounded while after the user leaves the note.
     * It ends once the window lapses or the app leaves the foreground.
     */
    private fun armLinger() {
        // While lingering, a second leave keeps the first instant, so leaving twice does not
        // extend the window.
        if (leftAtMillis != 0L && lingerJob?.isActive == true) return // keep the original instant
        leftAtMillis = System.currentTimeMillis()
        // A relayed connection lingers for a shorter time.
        val window =
            if (selectedPathRelayed()) 30_000L
            else 120_000L
        log("keeping the connection for ${window / 1000}s")
        // The check runs once a second and ends the session on the first second the app is in the
        // background, or once the window has elapsed. ensure cancels this job when the same note
        // is reopened.
        lingerJob = sessionScope.launch {
            while (isActive) {
                delay(1_000)
                if (!foreground.isForeground) {
                    log("leaving the app ends the connection")
                    stop()
                    return@launch
                }
                if (System.currentTimeMillis() - leftAtMillis >= window) {
                    log("the connection's linger is over")
                    stop()
                    return@launch
                }
            }
        }
    }

    /**
     * relayedPath is set at authentication from the selected path. Links where it is still null
     * count as not relayed.
     */
    private fun selectedPathRelayed(): Boolean = links.values.any { it.relayedPath == true }

    fun startEagerLink(conversationId: String, localDeviceId: String, localUserId: String) {
        // An authenticated peer is already linked; only remember the conversation.
        if (links.values.any { it.authenticated }) {
            eagerConversationId = conversationId
            return
        }
        // No eager link is made while a note is open, a start is running, or the app is in the
        // background.
        if (viewingNoteId.isNotBlank() || job?.isActive == true) return
        if (!foreground.isForeground) return
        eagerConversationId = conversationId
        log("preparing the eager link")
        warmUp(withSpare = true)
        // Without a note id, run opens a session for the conversation with an empty note id.
        start(
            conversationId = conversationId,
            noteId = null,
            sessionId = null,
            localDeviceId = localDeviceId, localUserId = localUserId,
            relayOnly = false,
        )
        eagerWatch?.cancel()
        // The eager link lives only while the app stays in the foreground.
        eagerWatch = sessionScope.launch {
            while (isActive) {
                delay(1_000)
                if (!foreground.isForeground) {
                    log("the eager link ends with the app")
                    stop()
                    break
                }
            }
        }
    }

    fun stop() {
        nudges.unregister(this)
        inviteAnswers.unregister(this)
        incoming = null
        val leaving = current
        val peers = links.keys.toList()
        // The goodbyes go out in the background with the peer list and session taken before the
        // links are cleared below, so they still reach the departing peers' ids.
        if (leaving != null && peers.isNotEmpty()) {
            sessionScope.launch {
                for (deviceId in peers) {
                    log("${leaving.deviceId} leaves the session with $deviceId")
                }
                postByeToPeers(this@LiveSessionController, peers, leaving)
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
        // Assigning through the property also republishes roomPeers.
        roomId = ""
        roomInvites.clear()
        roomMembers.clear()
        publishRoomPeers()
        // The heartbeat is cancelled before the connection is closed, so it does not report the
        // link lost while it is being torn down.
        links.values.forEach { link ->
            link.heartbeat?.cancel()
            link.connection.close()
        }
        links.clear(); offered.clear(); rebuilds.clear()
        signallingGone = false
        current = null
        reconnectContext = null
        // Every peer's marks are forgotten from the canvas, leaving no peer in byPeer.
        editCanvas { canvas -> canvas.byPeer.keys.fold(canvas) { acc, peer -> acc.forget(peer) } }
        // Only the connection fields are reset; the log, the frame counters and the sessionId are
        // kept.
        _diagnostics.update {
            it.copy(
                state = ConnectionState.IDLE,
                failure = null,
                peers = 0,
                provenPeers = 0,
                provenPeerIdentities = emptyList(),
                peerAuthenticated = false,
                selectedPath = null,
            )
        }
    }

    private fun editCanvas(block: (SessionCanvas) -> SessionCanvas) {
        synchronized(canvasLock) {
            _remoteStrokes.value = block(_remoteStrokes.value)
        }
    }

    fun acknowledge(strokeIds: Set<String>, stickerIds: Set<String> = emptySet()) {
        // Empty id sets leave the canvas untouched, with no lock taken and no new value published.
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
        val connected = links.keys.toSet()
        editCanvas { it.forgetDeparted(connected) }
    }

    fun sendStroke(operation: LiveStrokeOperation): Boolean {
        // The first stroke records when drawing began, even if there is no session to send it to.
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

    /**
     * This is true while any authenticated link has not yet been sent this image. sendSticker adds
     * to imagesSent as it sends.
     */
    fun needsImage(imageId: String): Boolean =
        links.values.any { it.authenticated && imageId !in it.imagesSent }

    /**
     * Per authenticated link, the image chunks go first, then the placement. The result is true if
     * any link accepted the placement, regardless of whether its image chunks got through.
     */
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
            val sent = link.connection.send(
                LiveProtocol.encode(
                    StickerCodec.encode(
                        envelope(session.session, session.deviceId, session.userId),
                        place as LiveStickerOperation,
                    )
                )
            )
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

    internal fun retryEnsureSoon(immediately: Boolean = false) {
        // This does nothing without an ensure to replay or while a retry is already pending.
        val request = lastEnsure ?: return
        if (retryJob?.isActive == true) return
        // Out of quick retries: fall back to the slow look.
        if (retriesLeft <= 0) {
            armSlowLook(request)
            return
        }
        // The unit is spent when the retry is scheduled. For example, a budget of 6 gives six
        // retries, each 2 s after being asked for, and the seventh call arms the slow look
        // instead.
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

    fun appReturnedToForeground() {
        if (!foreground.isForeground) return
        val request = lastEnsure ?: return
        if (viewingNoteId.isBlank() || viewingNoteId != request.noteId) return
        // Already connected on this note: only the room is announced again, with no new ensure.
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

  fun ensure(
    conversationId: String,
    noteId: String,
    creatorUserId: String,
    localDeviceId: String,
    localUserId: String,
  ) {
    val request = EnsureRequest(conversationId, noteId, creatorUserId, localDeviceId, localUserId)
    // EnsureRequest is a data class, so only a request differing in some field resets the budget.
    // Repeating the same request leaves retriesLeft as it was.
    if (lastEnsure != request) {
      lastEnsure = request
      retriesLeft = 6
    }
    val diagnostics = _diagnostics.value
    // True only for a live invitation for exactly this conversation and note.
    val invited = outstandingInvite.get()?.let {
      it.isLive(System.currentTimeMillis()) && it.conversationId == conversationId && it.noteId == noteId
    } == true
    val liveForThisNote = sessionNoteId == noteId
    val startingForThisNote =
      (job?.isActive == true && startingNoteId == noteId) ||
        (incomingWithoutCanvasJob?.isActive == true && incomingWithoutCanvasNoteId == noteId)
    val session: LiveSession? = current?.session
    val expiresAt = session?.expiresAt ?: 0L
    val windowOpen = expiresAt > System.currentTimeMillis()
    // Alive when this note's session is authenticated (or still connecting inside its window),
    // or when an invite or a start for this note is already under way.
    val alive =
      ((diagnostics.peerAuthenticated || (job?.isActive == true && windowOpen)) && liveForThisNote) ||
        invited || startingForThisNote
    if (alive) {
      if (liveForThisNote && diagnostics.peerAuthenticated) {
        leftAtMillis = 0L
        lingerJob?.cancel()
        lingerJob = null
        log("reusing the connection to this note")
      }
      return
    }
    val expected = incoming
    // A session already expected by nudge for this note is left to arrive that way.
    if (expected != null && expected.conversationId == conversationId && expected.noteId == noteId) return
    if (ensureJob?.isActive == true) return
    if (links.isEmpty()) {
      warmUp(true)
    }
    // Clearing the field at once means a second ensure is blocked only until this coroutine
    // begins.
    ensureJob = sessionScope.launch {
      ensureJob = null
      // This switch keeps the authenticated links: they are marked as offered, and run is
      // relaunched for the new note without stop(). switchingWindowId keeps offerTo from offering
      // into the old window meanwhile.
      if (_diagnostics.value.peerAuthenticated && !links.isEmpty()) {
        // Switching notes while connected: mark the current peers as offered and relaunch.
        links.keys.forEach { offered.add(it) }
        switchingWindowId = SWITCHING
        startingNoteId = noteId
        job?.cancel()
        job = sessionScope.launch {
          runReportingFailure(conversationId, noteId, null, localDeviceId, localUserId, false)
        }
        return@launch
      }
      start(conversationId, noteId, null, localDeviceId, localUserId, false)
    }
  }

  /**
   * The frame counter rises by one per call, not per link. A frame sent to three links adds 1, and
   * a frame no link accepted adds nothing.
   */
  fun send(bytes: ByteArray): Boolean {
    var sent = false
    for (link in links.values) {
      if (link.authenticated && link.connection.send(bytes)) {
        sent = true
      }
    }
    if (sent) {
      _diagnostics.update { it.copy(framesSent = it.framesSent + 1) }
    }
    return sent
  }

    // -- start / watch ---------------------------------------------------------

    /**
     * Opens or joins the live session for [conversationId]/[noteId] (or [joinSessionId]),
     * unless [opened] is given, then fetches ICE, announces the room to
     * authenticated peers and starts syncing the session.
     */
    suspend fun run(
        conversationId: String?,
        noteId: String?,
        joinSessionId: String?,
        localDeviceId: String,
        localUserId: String,
        relayOnly: Boolean,
        opened: LiveSession? = null,
    ) {
        // An already opened session is used as it is. Otherwise a join is made when a session id
        // is given, or a new session is opened for the conversation and note.
        val session = when {
            opened != null -> opened
            joinSessionId != null -> when (val r = signaling.join(joinSessionId)) {
                is AppResult.Success -> r.value
                is AppResult.Failure -> {
                    log("signalling refused: ${r.error}")
                    switchingWindowId = ""
                    _diagnostics.update { it.copy(state = ConnectionState.FAILED, failure = LiveFailure.SIGNALLING_UNAVAILABLE) }
                    // A refused window is retried only while the last ensure still wants this
                    // note.
                    if (noteId != null && lastEnsure?.noteId == noteId) retryEnsureSoon()
                    return
                }
            }
            else -> when (val r = signaling.open(conversationId.orEmpty(), noteId.orEmpty())) {
                is AppResult.Success -> r.value
                is AppResult.Failure -> {
                    log("signalling refused: ${r.error}")
                    switchingWindowId = ""
                    _diagnostics.update { it.copy(state = ConnectionState.FAILED, failure = LiveFailure.SIGNALLING_UNAVAILABLE) }
                    if (noteId != null && lastEnsure?.noteId == noteId) retryEnsureSoon()
                    return
                }
            }
        }
        log("session ${session.sessionId} (${if (joinSessionId == null) "opened" else "joined"}, ${session.members.count { it.deviceId != localDeviceId }} already here) note=${session.noteId ?: "-"}")
        // The note, room and session id are published before ICE is obtained, so a failed ICE
        // fetch leaves them describing this session.
        sessionNoteId = session.noteId.orEmpty()
        startingNoteId = ""
        roomId = session.roomId.orEmpty()
        // Drop a canvas-less incoming session that belongs to another note.
        if (incomingWithoutCanvasNoteId.isNotBlank() && incomingWithoutCanvasNoteId != session.noteId.orEmpty()) {
            incomingWithoutCanvasJob?.cancel()
        }
        leftAtMillis = 0L
        lingerJob?.cancel()
        lingerJob = null
        _diagnostics.update { it.copy(sessionId = session.sessionId) }
        // ICE: reuse the cached configuration while it is usable; otherwise fetch.
        val ice = cachedIce?.takeIf { iceUsable(it, System.currentTimeMillis()) } ?: when (val r = signaling.ice(session.sessionId)) {
            is AppResult.Success -> r.value
            is AppResult.Failure -> {
                log("no ICE configuration: ${r.error}")
                switchingWindowId = ""
                _diagnostics.update { it.copy(state = ConnectionState.FAILED, failure = LiveFailure.ICE_UNAVAILABLE) }
                return
            }
        }
        // The configuration is cached even when freshly fetched, so later starts, invitations and
        // spares can reuse it.
        cachedIce = ice
        if (iceUsable(ice, System.currentTimeMillis())) log("ICE: ${ice.servers.sumOf { it.urls.size }} urls, relayOnly=$relayOnly, good for ${(ice.expiresAt - System.currentTimeMillis()) / 1000}s")
        else log("ICE: ${ice.servers.sumOf { it.urls.size }} urls, relayOnly=$relayOnly")

        // current is set only now, so in a window switch offerTo still sees the old session until
        // ICE has been obtained.
        current = Current(session, localDeviceId, localUserId)
        switchingWindowId = ""
        // Tell already authenticated peers about the room.
        links.values.filter { it.authenticated }.forEach { announceRoom(it, session, localDeviceId, localUserId) }
        // This scope carries the Job of the coroutine running run. Everything launched in it
        // belongs to that job: cancelling job ends the sync, and job stays active while the sync
        // runs.
        val scope = CoroutineScope(currentCoroutineContextOf())
        reconnectContext = ReconnectContext(
            scope = scope,
            session = session,
            localDeviceId = localDeviceId,
            localUserId = localUserId,
            ice = ice,
            relayOnly = relayOnly,
        )
        syncSession(scope, session, localDeviceId, localUserId, ice, relayOnly)
    }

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
        // During a window change, offers go only into the window being opened.
        if (migrating.isNotBlank() && session.sessionId != migrating) {
            log("not offering to ${peer.deviceId.take(8)}: another window is being opened")
            return
        }
        if (current?.session?.sessionId != session.sessionId) {
            log("not offering to ${peer.deviceId.take(8)}: another window is in use")
            return
        }
        // link() returns the existing link for this device if there is one, so the offer is made
        // on it.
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
            link.offeredAtMillis = System.currentTimeMillis()
            post(session.sessionId, peer.deviceId, SignalType.OFFER, sdp)
        }
        // A failed post for a link that has since been replaced is not this link's failure.
        if (!posted && links[peer.deviceId] !== link) return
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
        // The payload is decoded back into a list because the invitation endpoint takes candidates
        // as a list, not in encoded form.
        val batch = decodeCandidates(payload)
        log("candidates x${batch.size} to ${link.peer.deviceId.take(8)} (invite)")
        when (val result = invites.postCandidates(invite.inviteId, invite.negotiationId, batch)) {
            is AppResult.Success -> Unit
            is AppResult.Failure -> log("invite candidates refused for ${link.peer.deviceId.take(8)}")
        }
    }

    /**
     * This carries the ids that route a link's setup through the invitation endpoints. When
     * link.invite is set, sendDescription trickles late candidates via postInviteCandidates, and
     * apply answers offers through invites.accept.
     */
    internal class InviteLink(
        val inviteId: String,
        val negotiationId: String,
    )

    /** Build answers ahead of time for the given invitations, dropping those no longer listed. */
    suspend fun prepareInvites(inviteIds: List<String>, localUserId: String, localDeviceId: String) {
        // Tables that left the screen give their preparation back.
        preparedInvites.keys.filterNot { it in inviteIds }.forEach { id ->
            closePreparedInvite(id, "it is not on the table any more")
        }
        /**
         * Ids already prepared are skipped. An id whose preparation is still in flight is not in
         * preparedInvites yet, so it is launched again.
         */
        inviteIds.forEach { inviteId ->
            if (preparedInvites.containsKey(inviteId)) return@forEach
            // Before each new preparation, if two are held, the one expiring first is closed. For
            // example, with entries expiring at 100 and 200, a third id closes the one expiring at
            // 100.
            if (preparedInvites.size >= 2) {
                preparedInvites.entries.minByOrNull { it.value.bootstrap.expiresAtMillis }
                    ?.let { closePreparedInvite(it.key, "another invitation is in front of you") }
            }
            // Tracked, so an answer tapped mid-build waits for its in-flight
            // preparation instead of racing it.
            val prep = sessionScope.launch { prepareInvite(inviteId, localUserId, localDeviceId) }
            preparingInvites[inviteId] = prep
            // The two-argument remove deletes the entry only if it still holds this job.
            prep.invokeOnCompletion { preparingInvites.remove(inviteId, prep) }
        }
    }

    /** Answer an invitation with its prepared answer, or return null if there is none or it failed. */
    suspend fun answerPreparedInvite(
        inviteId: String,
        localUserId: String,
        localDeviceId: String,
    ): LiveInviteBootstrap? {
        // Give a preparation still in flight up to two seconds to finish.
        preparingInvites[inviteId]?.let { job ->
            withTimeoutOrNull(2_000L) { job.join() }
        }
        // Whether the wait finished or timed out, a missing entry means nothing is prepared and
        // null is returned.
        val prepared = preparedInvites[inviteId] ?: return null
        // A prepared answer is always used relay-free, since its connection was built with
        // relayOnly=false.
        val answered = answerInvite(prepared.bootstrap, localUserId, localDeviceId, false)
        return if (answered) prepared.bootstrap else null
    }

    /** Build and keep the answer to one invitation. */
    private suspend fun prepareInvite(
        inviteId: String,
        localUserId: String,
        localDeviceId: String,
    ) {
        val startedAt = System.currentTimeMillis()
        // A failed bootstrap stores nothing, so answerPreparedInvite returns null for this
        // invitation.
        val bootstrap = when (val bootstrapResult = invites.bootstrap(inviteId)) {
            is AppResult.Success -> bootstrapResult.value
            is AppResult.Failure -> return // a failed prefetch changes nothing
        }
        // An invitation without a sender device or identity key is not answered.
        if (bootstrap.fromDeviceId.isBlank() || bootstrap.fromIdentityPublicKey.isBlank()) return
        if (bootstrap.expiresAtMillis <= System.currentTimeMillis()) return
        // Reuse the cached ICE configuration while it is still usable.
        val ice = cachedIce?.takeIf { iceUsable(it, System.currentTimeMillis()) }
            ?: when (val iceResult = invites.ice(inviteId)) {
                is AppResult.Success -> iceResult.value
                is AppResult.Failure -> return
            }

        // The connection is built with no relay-only restriction. answerPreparedInvite matches
        // this by always passing relayOnly=false.
        val connection = WebRtcConnection(
            factory = peerFactory(),
            ice = ice,
            relayOnly = false,
            avoidRelay = avoidRelay,
            onDiagnostic = { line -> log("${bootstrap.fromDeviceId.take(8)} $line") },
        )
        // The inviter's offer is applied now, so answerInvite can skip setRemote for a prepared
        // entry and go straight to its answer.
        val offer = SessionDescription(SessionDescription.Type.OFFER, bootstrap.offer)
        if (!connection.setRemote(offer)) {
            connection.close()
            log("the offer in ${bootstrap.fromDeviceId.take(8)}'s invitation did not apply")
            return
        }

        // The session built from the bootstrap lists only the inviter as a member. createdAt and
        // serverTimeMillis are left at 0.
        val session = LiveSession(
            sessionId = bootstrap.sessionId,
            conversationId = bootstrap.conversationId,
            noteId = bootstrap.noteId,
            initiatorDeviceId = bootstrap.fromDeviceId,
            createdAt = 0L,
            expiresAt = bootstrap.expiresAtMillis,
            serverTimeMillis = 0L,
            members = listOf(LiveMember(bootstrap.fromUserId, bootstrap.fromDeviceId, bootstrap.fromIdentityPublicKey)),
        )
        // The entry is stored only after every step has succeeded. A failure at any earlier step
        // leaves no entry and closes the connection where one was built.
        preparedInvites[inviteId] = PreparedInvite(bootstrap, session, ice, connection)
        log("prepared the answer to ${bootstrap.fromDeviceId.take(8)}'s invitation in ${System.currentTimeMillis() - startedAt}ms")
    }

    private fun closePreparedInvite(inviteId: String, why: String) {
        val prepared = preparedInvites.remove(inviteId) ?: return
        prepared.connection.close()
        log("dropped the prepared answer for ${inviteId.take(8)}: $why")
    }

    /**
     * Accepts an incoming invitation and answers the inviter's offer. Returns false
     * when the invitation cannot be answered.
     */
    suspend fun answerInvite(
        invite: LiveInviteBootstrap,
        localUserId: String,
        localDeviceId: String,
        relayOnly: Boolean,
        prefetchedIce: IceConfiguration? = null,
    ): Boolean {
        // An invitation that does not name the sender's device and identity key is refused,
        // because the sender could not be challenged.
        if (invite.fromDeviceId.isBlank() || invite.fromIdentityPublicKey.isBlank()) {
            log("invitation without a peer to prove; refused")
            return false
        }

        // The prepared entry is removed even when its negotiation id differs; a mismatched one is
        // closed and the invitation is handled as if nothing had been prepared.
        val prepared = preparedInvites.remove(invite.inviteId)
            ?.takeIf { it.bootstrap.negotiationId == invite.negotiationId || run { it.connection.close(); false } }
        val session = prepared?.session ?: LiveSession(
            sessionId = invite.sessionId,
            conversationId = invite.conversationId,
            noteId = invite.noteId,
            initiatorDeviceId = invite.fromDeviceId,
            createdAt = 0L,
            expiresAt = invite.expiresAtMillis,
            serverTimeMillis = 0L,
            members = listOf(
                LiveMember(invite.fromUserId, invite.fromDeviceId, invite.fromIdentityPublicKey),
            ),
        )

        val ready = prepared?.connection
        // ICE is taken, in order, from the prepared entry or the cache if unexpired, then from a
        // prefetched configuration if unexpired, then from the invitation endpoint, and finally
        // from the invitation's session.
        val ice = (prepared?.ice ?: cachedIce)
            ?.takeIf { iceUsable(it, System.currentTimeMillis()) }
            ?: prefetchedIce?.takeIf { iceUsable(it, System.currentTimeMillis()) }
            ?: when (val issued = invites.ice(invite.inviteId)) {
                is AppResult.Success -> issued.value
                is AppResult.Failure -> {
                    // Fall back to the session's ICE configuration, joining it first when there is one.
                    if (invite.sessionId.isNotBlank()) {
                        // The result of the join is ignored; joining only gives the session ICE
                        // request below a chance to succeed.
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
        // current and reconnectContext are overwritten without stop(), so links already up to
        // other peers stay.
        current = Current(session, localDeviceId, localUserId)
        reconnectContext = ReconnectContext(sessionScope, session, localDeviceId, localUserId, ice, relayOnly)

        val peer = LiveMember(invite.fromUserId, invite.fromDeviceId, invite.fromIdentityPublicKey)
        val inviteLink = InviteLink(invite.inviteId, invite.negotiationId)
        // Only a link made for this invitation is dropped when it fails; one already up stays.
        val fresh = links[peer.deviceId] == null
        // When a link to this peer already exists, link() returns it and the prepared connection
        // passed here is not used.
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

        // A prepared entry already carries the inviter's offer as its remote description;
        // otherwise it is applied here.
        if (prepared == null) {
            if (!link.connection.setRemote(
                    SessionDescription(
                        SessionDescription.Type.OFFER,
                        invite.offer,
                    ),
                )
            ) {
                log("the invitation's offer did not apply")
                if (fresh) drop(link)
                return false
            }
        }
        if (!answerInvitation(link, invite, session)) {
            if (fresh) drop(link)
            return false
        }

        // Remember the answered invitation until it expires.
        outstandingInvite.set(
            OutstandingInvite(invite.inviteId, invite.expiresAtMillis, invite.conversationId, invite.noteId),
        )
        // The inviter's candidates are collected through the invitation from here on.
        consumeInviteCandidates(link, inviteLink, session)
        signallingGone = false
        _diagnostics.update { it.copy(sessionId = session.sessionId) }
        // Join the session in the background, then keep it in sync.
        sessionScope.launch {
            runCatching { signaling.join(session.sessionId) }
            syncSession(sessionScope, session, localDeviceId, localUserId, ice, relayOnly)
        }
        log("answering an invitation from ${invite.fromDeviceId.take(8)}")
        return true
    }

    override fun onAnswerAvailable(inviteId: String): Unit {
        // An unknown invite id is ignored. Being conflated, the channel holds at most one pending
        // signal.
        answeredInvites[inviteId]?.trySend(Unit)
    }

    /**
     * Creates and applies a local answer on the link, then accepts the invitation with
     * that answer and the local candidates gathered so far.
     */
    private suspend fun answerInvitation(link: PeerLink, invite: LiveInviteBootstrap, session: LiveSession, ): Boolean {
        // The answer is created and set locally before the candidates are flushed, so the batcher
        // holds whatever gathered up to this moment.
        val answer = link.connection.createAnswer() ?: run {
            log("could not make an answer")
            return false
        }
        if (!link.connection.setLocal(answer)) {
            log("could not answer the invitation")
            return false
        }
        // flush returns an encoded payload or null; null becomes an empty list.
        val local = link.candidates.flush()?.let(::decodeCandidates).orEmpty()
        val placed = invites.accept(
            inviteId = invite.inviteId,
            negotiationId = invite.negotiationId,
            answer = answer.description,
            candidates = local,
        )
        // A failed accept is reported as the invitation being over, and the caller drops the link
        // if it made it for this invitation.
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
        // The flag is taken atomically. The finally block releases it even when prepareInvitation
        // throws or is cancelled.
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
            inviting.set(false)
        }
    }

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
        // A session without a note cannot be invited to.
        val noteId = session.noteId ?: return false

        // One invitation at a time.
        outstandingInvite.get()?.let { outstanding ->
            if (outstanding.isLive(System.currentTimeMillis())) {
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

        val gathered = CopyOnWriteArrayList<String>()
        // Candidates are collected into gathered until the gathering job is cancelled.
        val gathering = sessionScope.launch { CandidateGatherer(prepared, gathered).run() }

        prepared.createChannel()
        val offer = prepared.createOffer() ?: run {
            gathering.cancel()
            prepared.close()
            return false
        }
        if (!prepared.setLocal(offer)) {
            gathering.cancel()
            prepared.close()
            return false
        }

        // Give candidates a moment to gather before the offer is sent.
        delay(250); gathering.cancel()

        val candidates = gathered.toList()

        // The first member that is not this device, if any.
        val target = session.members.firstOrNull { it.deviceId != localDeviceId }
        val created = invites.create(session.conversationId, noteId, offer.description, candidates, target?.deviceId)
        // An unsuccessful or empty result closes the prepared connection, and false is returned.
        val invite = (created as? AppResult.Success<*>)?.value as LiveInvite? ?: run {
            log("could not ask anybody to draw: ${(created as? AppResult.Failure)?.error}")
            prepared.close()
            return false
        }

        // When the recipient's device id sorts before ours, withdraw the invitation.
        if (target != null && invite.toDeviceId < localDeviceId) {
            invites.cancel(invite.inviteId)
            prepared.close()
            log("withdrew an invitation in favour of ${invite.toDeviceId.take(8)}")
            return false
        }

        // The invitation is recorded before the link is made, so ensure and stopUnlessFor already
        // keep its note.
        outstandingInvite.set(OutstandingInvite(invite.inviteId, invite.expiresAtMillis, session.conversationId, noteId))
        val peer = LiveMember(invite.toUserId, invite.toDeviceId, invite.toIdentityPublicKey)
        val negotiation = InviteLink(invite.inviteId, invite.negotiationId)
        val link = link(sessionScope, peer, session, localDeviceId, localUserId, ice, relayOnly, prepared, negotiation)
        // The recipient counts as offered, because the offer went out inside the invitation.
        offered += peer.deviceId
        log("invited ${invite.toDeviceId.take(8)} to draw")
        answerFromInvite(link, negotiation, session)
        return true
    }

    private fun answerFromInvite(
        link: PeerLink,
        invite: InviteLink,
        session: LiveSession,
    ) {
        // The channel is registered before polling starts, so an answer notification during the
        // first poll is not missed.
        val answers = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)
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
                        val outcome = result.value ?: run {
                            log("no answer to the invitation")
                            return@launch
                        }
                        // A pending invitation keeps polling. It stops once the link
                        // authenticates, since the peer has then come through another path.
                        if (outcome.status == LiveInviteStatus.PENDING) {
                            if (link.authenticated) return@launch
                            // Poll quickly at first, then back off.
                            val patience = if (waited < 10_000L) 2_000L else 10_000L
                            waited += patience
                            kotlinx.coroutines.withTimeoutOrNull(patience) {
                                answers.receive()
                            }
                            continue
                        }
                        val answer = outcome.answer
                        // Any status other than PENDING ends the invitation, so another invitation
                        // can be sent.
                        outstandingInvite.set(null)
                        if (outcome.status != LiveInviteStatus.ACCEPTED || answer == null) {
                            log("the invitation is ${outcome.status.name.lowercase()}")
                            return@launch
                        }
                        // The accepted answer becomes the link's remote description, and the
                        // peer's candidates are then collected either way.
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
        sessionScope.launch { InviteCandidatesConsumer(link, this@LiveSessionController, invite).run(this) }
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
        // An existing link for the device is returned unchanged, and the prepared connection and
        // invitation passed in are ignored.
        val existing = links[peer.deviceId]
        val link = if (existing == null) {
            val factory = peerFactory()
            // Without a prepared connection, a spare one gathered ahead is taken if
            // available; its diagnostics are rebound to this peer.
            val spare = if (prepared == null) takeSpare(ice = ice, relayOnly = relayOnly) else null
            spare?.onDiagnostic = { log("${peer.deviceId.take(8)} $it") }
            if (spare != null) log("using the connection gathered ahead for ${peer.deviceId.take(8)}")
            val peerLink = PeerLink(
                peer = peer,
                connection = prepared ?: spare ?: WebRtcConnection(
                    factory = factory,
                    ice = ice,
                    relayOnly = relayOnly,
                    avoidRelay = avoidRelay,
                ) { log("${peer.deviceId.take(8)} $it") },
            )
            log("peer ${peer.deviceId.take(8)}${if (invite != null) " (cold invitation)" else ""}")
            peerLink.invite = invite
            // If another coroutine inserted a link for this device first, the one built here is
            // closed and the stored one is returned, so every caller shares one link.
            val stored = links.putIfAbsent(peer.deviceId, peerLink)
            if (stored == null) {
                // The signal and probe collectors run in sessionScope, not in the given scope, so
                // cancelling the run job does not stop them.
                collectSignals(
                    scope = sessionScope,
                    link = peerLink,
                    session = session,
                    localDeviceId = localDeviceId,
                    localUserId = localUserId,
                )
            } else {
                peerLink.connection.close()
            }
            stored ?: peerLink
        } else {
            existing
        }
        if (link.peer.deviceId == peer.deviceId && link.createdAtMillis < 0L) {
            log("reusing the link to ${peer.deviceId.take(8)}")
        }
        // peerDeviceId keeps the first peer ever linked; peers follows the map size.
        _diagnostics.update { state ->
            state.copy(peerDeviceId = state.peerDeviceId ?: peer.deviceId, peers = links.size)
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
        prefix: String = "",
        send: suspend (String) -> Boolean,
    ): Boolean {
        // Wait for gathering, but at most 300 ms; later candidates follow
        // through the trickle below.
        kotlinx.coroutines.withTimeoutOrNull(300) {
            waitForGatheringComplete(link)
        }
        // The current local description, which carries the candidates gathered into it, is read
        // together with the number of held candidates. Those held candidates count as carried by
        // the description.
        val (final, carried) = synchronized(link.heldCandidates) {
            val sdp = link.connection.currentLocalDescription() ?: description
            sdp to link.heldCandidates.size
        }
        val sent = send(prefix + final)
        // Once the description is marked sent, only candidates held after the snapshot are kept.
        // For example, 3 held at the snapshot and 5 now means 2 are posted as a trickle.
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
        // Late candidates are posted only after a successful send; after a failed send they are
        // discarded.
        if (sent && late.isNotEmpty()) {
            val payload = encodeCandidates(late)
            val invite = link.invite
            if (invite == null) {
                postCandidates(link, session, payload)
            } else {
                postInviteCandidates(link, invite, payload)
            }
        }
        return sent
    }

    /** Gives up on sending a description to [link] and drops the candidates held back for it. */
    private fun abandonDescription(link: PeerLink) {
        // Setting descriptionSent back to true ends holding candidates for a description that will
        // not be sent.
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
        scope.launch { runSignalCollection(link.connection, this@LiveSessionController, link, session, localDeviceId, localUserId) }
        scope.launch { runPeerProbes(link, this@LiveSessionController, link.peer, session, localDeviceId, localUserId, link.connection) }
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
            // Because 0 marks "no nonce yet", a random 0 is replaced with 1. The nonce is chosen
            // once per link and reused for every probe index.
            link.probeNonce = random.nextLong().takeIf { it != 0L } ?: 1L
        }
        // The send time is recorded under the probe's index, so an echo can be matched to the
        // probe it answers.
        link.probeSentAtMillis[index] = System.currentTimeMillis()
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(
                    linkProbe = LinkProbeDto(link.probeNonce, index, false),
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
        // An echo counts only if its index has a recorded send time and its nonce is this link's
        // own. The entry is removed, so a duplicate echo is not timed twice.
        if (probe.echo) {
            val sentAt = link.probeSentAtMillis.remove(index)
            if (sentAt != null && probe.nonce == link.probeNonce) {
                log("probe $index to ${link.peer.deviceId.take(8)} round trip ${now - sentAt}ms")
            }
            return
        }
        val opened = link.channelOpenedAtMillis
        log(
            "probe $index from ${link.peer.deviceId.take(8)} arrived " +
                if (opened == 0L) "before our channel opened" else "${now - opened}ms after our channel opened",
        )
        // Echo the probe back so the sender can measure the round trip.
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(
                    linkProbe = probe.copy(echo = true),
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
        // This calls the top-level syncSession with this controller. It is not a recursive call,
        // since that overload's arguments differ. It runs in the given scope, so cancelling that
        // scope's job ends it.
        scope.launch { syncSession(this@LiveSessionController, scope, session, localDeviceId, localUserId, ice, relayOnly) }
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
        // Losses with no kick wait 500, 1000, 2000, 4000, then 8000 ms each time; a Present event
        // drops the wait back to 500.
        val backoff = Ref.LongRef().apply { element = ROOM_RETRY_MIN_MILLIS }
        while (coroutineContext.isActive) {
            // RoomFollower records a Closed event here while it collects. If the flow ends without
            // one, following stops.
            val closedRef = Ref.ObjectRef<RoomEvent.Closed?>()
            signaling.room(session.sessionId).collect(RoomFollower(open, backoff, this, receive, members, closedRef))
            val closed = closedRef.element
            open.set(false)
            val ended = closed ?: return
            if (ended.final) {
                log("room closed (${ended.code})")
                return
            }
            // A lost room is reopened only while this session is still the current one.
            if (current?.session?.sessionId != session.sessionId) return
            log("room lost (${ended.code}); reopening in ${backoff.element}ms")
            // A kick reopens at once and resets the backoff; otherwise it doubles up to 8s.
            val kicked = withTimeoutOrNull(backoff.element) { roomKick.receive() } != null
            // For example, with the backoff at 2000: no kick within 2 s gives 4000 next; a kick at
            // 700 ms reopens then and gives 500.
            backoff.element = if (kicked) ROOM_RETRY_MIN_MILLIS else (backoff.element * 2L).coerceAtMost(ROOM_RETRY_MAX_MILLIS)
        }
    }

    /** Waits for a wake-up or until the poll interval passes, longer when [idle]. */
    internal suspend fun waitOrWake(idle: Boolean = false): Unit? {
        // The result is Unit when woken and null when the interval elapsed with no wake-up.
        val interval = if (idle) 60000L else 1000L
        return withTimeoutOrNull(interval) { wake.receive() }
    }

    /** Apply one incoming signal to the link it belongs to. */
    suspend fun apply(
        scope: CoroutineScope,
        signal: Signal,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
        ice: IceConfiguration,
        relayOnly: Boolean,
        members: List<LiveMember>,
    ) {
        // A plain BYE records its time and then falls through to the BYE handling below. For
        // example, a BYE at 100 makes an OFFER created at 90 stale, while an OFFER created at 110
        // clears the goodbye and is handled.
        if (signal.type == SignalType.BYE && isPlainGoodbye(signal.payload)) {
            rememberGoodbye(session.sessionId, signal.fromDeviceId, signal.createdAt)

            // An offer or answer written before the peer's goodbye is stale.
        } else if (
            (signal.type == SignalType.OFFER || signal.type == SignalType.ANSWER) &&
            saidGoodbyeAfter(session.sessionId, signal.fromDeviceId, signal.createdAt)
        ) {
            log("${signal.type} from ${signal.fromDeviceId.take(8)} predates its goodbye; ignored")
            return
        } else if (signal.type == SignalType.OFFER || signal.type == SignalType.ANSWER) {
            forgetGoodbye(session.sessionId, signal.fromDeviceId)
        }
        val restartSdp = if (signal.type == SignalType.OFFER) restartOfferSdp(signal.payload) else null
        // Glare: when both sides offered at once, the side with the lower device id keeps its own
        // offer while it is under 10 s old. For example, with local "a" and peer "b", an offer
        // sent 4 s ago stands and theirs is ignored; at 12 s, theirs replaces it. The higher id
        // always yields.
        if (signal.type == SignalType.OFFER && restartSdp == null) {
            // When both sides offered at once, the lower device id keeps its own offer
            // until it has gone unanswered for too long.
            val existing = links[signal.fromDeviceId]
            if (existing != null && !existing.authenticated &&
                existing.connection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER &&
                localDeviceId < signal.fromDeviceId
            ) {
                val stoodAlone = System.currentTimeMillis() - existing.offeredAtMillis
                if (offerStillStands(stoodAlone)) {
                    log("both offered; ours to ${signal.fromDeviceId.take(8)} stands")
                    return
                }
                log("both offered; ours to ${signal.fromDeviceId.take(8)} went unanswered for ${stoodAlone}ms, so theirs stands")
            }
            // A fresh offer always replaces the existing link. The old connection is closed.
            links.remove(signal.fromDeviceId)?.let {
                log("replacing the link to ${signal.fromDeviceId.take(8)}")
                it.connection.close()
            }
        }

        // Only a fresh offer from a session member can create a link. The member is taken from the
        // known list first, then from a fresh session lookup.
        val link = links[signal.fromDeviceId] ?: run {
            if (signal.type != SignalType.OFFER) {
                log("signal from an unknown device dropped")
                return
            }
            if (restartSdp != null) {
                log("restart from an unknown device dropped")
                return
            }
            val member = members.firstOrNull { it.deviceId == signal.fromDeviceId }
                ?: when (val result = signaling.session(session.sessionId)) {
                    is AppResult.Success -> result.value.members.firstOrNull { it.deviceId == signal.fromDeviceId }
                    is AppResult.Failure -> null
                }
                ?: run { log("offer from a device that has not joined dropped"); return }
            link(
                scope, member, session, localDeviceId, localUserId, ice, relayOnly,
            )
        }

        val connection = link.connection
        when (signal.type) {
            SignalType.OFFER -> {
                // A restart offer renegotiates on the existing connection. Its answer goes out
                // with the "ice-restart:" prefix, so the peer's ANSWER handling strips the prefix
                // and knows it is a restart answer.
                restartSdp?.let { innerOffer ->
                    if (!connection.setRemote(SessionDescription(SessionDescription.Type.OFFER, innerOffer))) {
                        log("restart offer from ${signal.fromDeviceId.take(8)} did not apply"); return
                    }
                    val answer = connection.createAnswer() ?: run { log("could not answer a restart"); return }
                    link.descriptionSent = false
                    if (!connection.setLocal(answer)) {
                        abandonDescription(link)
                        log("could not answer a restart")
                        return
                    }
                    link.restarted = true
                    link.lastSeenMillis = System.currentTimeMillis()
                    sendDescription(link, session, answer.description, "ice-restart:") { sdp ->
                        post(session.sessionId, signal.fromDeviceId, SignalType.ANSWER, sdp)
                    }
                    log("answered a restart from ${signal.fromDeviceId.take(8)}")
                    return
                }
                val remote = SessionDescription(
                    SessionDescription.Type.OFFER,
                    signal.payload,
                )
                if (!connection.setRemote(remote)) {
                    log("offer from ${signal.fromDeviceId.take(8)} did not apply")
                    return
                }
                val answer = connection.createAnswer() ?: run {
                    log("could not make an answer")
                    return
                }
                link.descriptionSent = false
                if (!connection.setLocal(answer)) {
                    abandonDescription(link)
                    log("could not answer")
                    return
                }
                // A link made for an invitation answers through the invitation.
                val inviteLink = link.invite
                // The answer goes through the invitation with no candidates in the call.
                // Candidates held meanwhile are posted through postInviteCandidates by
                // sendDescription.
                if (inviteLink != null) {
                    sendDescription(link, session, answer.description) { sdp ->
                        when (invites.accept(inviteLink.inviteId, inviteLink.negotiationId, sdp, emptyList())) {
                            is AppResult.Success -> {
                                log("answered an invitation from ${signal.fromDeviceId.take(8)}")
                                true
                            }
                            is AppResult.Failure -> {
                                log("could not answer the invitation")
                                false
                            }
                        }
                    }
                } else {
                    sendDescription(link, session, answer.description) { sdp ->
                        post(session.sessionId, signal.fromDeviceId, SignalType.ANSWER, sdp)
                    }
                }
                log("answered ${signal.fromDeviceId.take(8)}")
            }

            SignalType.ANSWER -> {
                // The same handling applies to both kinds of answer; only the prefix differs.
                val restartInnerAnswer = restartOfferSdp(signal.payload)
                val applied = connection.setRemote(
                    SessionDescription(
                        SessionDescription.Type.ANSWER,
                        restartInnerAnswer ?: signal.payload,
                    ),
                )
                if (!applied) {
                    log("answer from ${signal.fromDeviceId.take(8)} was not expected")
                    return
                }
                if (restartInnerAnswer != null) {
                    log("restart answer applied")
                    return
                }
                log("answer applied")
            }

            SignalType.ICE_CANDIDATE -> {
                var applied = 0
                for (encoded in decodeCandidates(signal.payload)) {
                    // Each candidate is encoded as "mid|index|sdp". The limit of 3 keeps any
                    // further '|' inside the sdp part. The literal "null" becomes a null mid, and
                    // a missing index becomes 0.
                    val fields = encoded.split("|", limit = 3)
                    if (fields.size != 3) continue
                    connection.addCandidate(
                        fields[0].takeIf { it != "null" },
                        fields[1].toIntOrNull() ?: 0,
                        fields[2],
                    )
                    applied++
                    _diagnostics.update { it.copy(remoteCandidateTypes = it.remoteCandidateTypes + candidateType(fields[2])) }
                }
                if (applied == 0) log("undecodable candidate dropped")
            }

            SignalType.BYE -> {
                // A link this young is still being rebuilt.
                val age = System.currentTimeMillis() - link.createdAtMillis

                // A rebuild request reaching a link younger than 15 s is ignored, because that
                // link is already the rebuilt one.
                if (signal.payload == RESET) {
                    if (age < 15_000) {
                        forgetGoodbye(session.sessionId, signal.fromDeviceId)
                        log("already rebuilding ${signal.fromDeviceId.take(8)}")
                        return
                    }
                    forgetGoodbye(session.sessionId, signal.fromDeviceId)
                    log("peer ${signal.fromDeviceId.take(8)} asked to rebuild")
                    rebuildFromScratch(link)
                } else {
                    // An ICE restart is asked for by the side with the higher id, so this lower
                    // side performs it. Only a link older than 15 s that is not already restarting
                    // and still has an open data channel is restarted; otherwise the link is
                    // rebuilt from scratch.
                    if (signal.payload == "restart-ice") {
                        forgetGoodbye(session.sessionId, signal.fromDeviceId)
                        if (age < 15_000) { log("already rebuilding ${signal.fromDeviceId.take(8)}"); return }

                        if (link.restarted) {
                            log("already restarting ICE with ${signal.fromDeviceId.take(8)}")
                            return
                        }
                        if (connection.channelIsOpen()) {
                            link.restarted = true
                            link.lastSeenMillis = System.currentTimeMillis()
                            log("peer ${signal.fromDeviceId.take(8)} asked to restart ICE")
                            restartIce(link, session)
                            return
                        }
                        log("cannot restart for ${signal.fromDeviceId.take(8)}; rebuilding")
                        rebuildFromScratch(link)
                    } else {
                        // A plain goodbye drops the link but keeps the session for any other
                        // peers.
                        log("peer ${signal.fromDeviceId.take(8)} left")
                        offered.remove(signal.fromDeviceId)
                        drop(link, true)
                    }
                }
            }
        }
    }

    /** Discards a link so it is set up from scratch. */
    private fun rebuildFromScratch(link: PeerLink) {
        // Unlike drop, this removes the link only if the map still holds this very link. It also
        // leaves room membership and the rebuild count alone and never stops the session, so a new
        // offer can recreate the link.
        log("closing" + (if (link.invite != null) " the invitation's" else "") + " link to ${link.peer.deviceId.take(8)}: rebuilding")
        link.heartbeat?.cancel()
        links.remove(link.peer.deviceId, link)
        link.connection.close()
        editCanvas { canvas -> canvas.forget(link.peer.deviceId) }
        offered.remove(link.peer.deviceId)
        _diagnostics.update {
            it.copy(
                peers = links.size,
                provenPeers = proven(),
                provenPeerIdentities = provenIdentities(),
            )
        }
    }

    internal fun hello(
        link: PeerLink,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        // The hello lists the protocol versions this side speaks; it contains only version 2.
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(
                    hello = SessionHelloDto(listOf(2)),
                ),
            ),
        )
    }

    internal fun challenge(
        link: PeerLink,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        // A fresh 32-byte nonce is drawn for every challenge, and the challenge expires 60 s from
        // now.
        val nonce = ByteArray(32).also(random::nextBytes)
        val challenge =
            PeerChallenge(
                sessionId = session.sessionId,
                challengerDeviceId = localDeviceId,
                responderDeviceId = link.peer.deviceId,
                nonce = nonce,
                expiresAtMillis = System.currentTimeMillis() + 60_000,
            )
        // There is one outstanding challenge per link. A newer challenge replaces it, so a
        // response is always checked against the latest one.
        link.outstanding = challenge
        link.challengedAtMillis = System.currentTimeMillis()
        val frame = LiveProtocol.encode(envelope(session, localDeviceId, localUserId).copy(authChallenge = AuthChallengeDto(nonce, challenge.expiresAtMillis)))
        link.connection.send(frame)
        log("challenged ${link.peer.deviceId.take(8)}")
        // Follows up on this challenge in the background.
        sessionScope.launch { sendChallenge(link, challenge, this@LiveSessionController, frame) }
    }

    private fun startHeartbeat(scope: CoroutineScope, link: PeerLink, session: LiveSession, localDeviceId: String, localUserId: String) {
        // lastSeenMillis is refreshed before the heartbeat starts, so the new heartbeat does not
        // find the link silent at once. Any earlier heartbeat for this link is cancelled.
        link.lastSeenMillis = System.currentTimeMillis()
        link.heartbeat?.cancel()
        link.heartbeat = scope.launch { runHeartbeat(this, link, this@LiveSessionController, session, localDeviceId, localUserId) }
    }

    /** Returns whether [deviceId] said goodbye in [sessionId]. */
    internal fun saidGoodbyeIn(sessionId: String, deviceId: String): Boolean = goodbyes[sessionId]?.containsKey(deviceId) == true

    /**
     * The comparison is strict: a goodbye at 100 makes a signal created at 99 stale, but not one
     * created at 100.
     */
    private fun saidGoodbyeAfter(sessionId: String, deviceId: String, createdAt: Long): Boolean = goodbyes[sessionId]?.get(deviceId)?.let { it > createdAt } == true

    /**
     * Only RESET and "restart-ice" are not plain goodbyes; every other BYE payload is.
     */
    private fun isPlainGoodbye(payload: String): Boolean = payload != RESET && payload != "restart-ice"

    private fun rememberGoodbye(sessionId: String, deviceId: String, at: Long) {
        // Goodbyes from other sessions are discarded, so at most one session's map remains. merge
        // with max keeps the latest time: a goodbye at 100 followed by one at 90 stays at 100.
        goodbyes.keys.removeIf { it != sessionId }
        goodbyes.computeIfAbsent(sessionId) { ConcurrentHashMap() }.merge(deviceId, at, Math::max)
    }

    /** Clears [deviceId]'s goodbye in [sessionId]. */
    private fun forgetGoodbye(sessionId: String, deviceId: String) {
        goodbyes[sessionId]?.remove(deviceId)
    }

    /**
     * Tells [link] which room this drawing belongs to, once per (session, peer, room).
     */
    private fun announceRoom(
        link: PeerLink,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        // There is no announcement without a room.
        val roomId = roomId.takeIf(String::isNotBlank) ?: return
        // Only for a session tied to a note, and only while that note is on screen.
        if (session.noteId.isNullOrBlank() || viewingNoteId != session.noteId) return
        // add returns false for a triple already announced, so each peer hears about a room once
        // per session until leaveRoom removes the key.
        if (!roomInvites.add("${session.sessionId}:${link.peer.deviceId}:$roomId")) return
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(roomInvite = RoomInviteDto(roomId)),
            ),
        )
        log("told ${link.peer.deviceId.take(8)} this drawing is room ${roomId.take(8)}")
    }

    /**
     * Peer said its canvas is in [invitedRoom]. Joins only when that is this device's
     * room and this device is viewing the session's note.
     */
    private suspend fun onRoomInvite(link: PeerLink, invitedRoom: String, session: LiveSession, localDeviceId: String, localUserId: String) {
        // An invitation is joined only when it names this device's own room and the viewed note is
        // the session's note.
        if (invitedRoom.isBlank()) return
        if (invitedRoom != roomId) {
            log("${link.peer.deviceId.take(8)} invited this device to another room")
            return
        }
        val sessionNote = viewingNoteId
        if (sessionNote.isBlank() || sessionNote != sessionNoteId) {
            log("not on this drawing's canvas; not joining room ${invitedRoom.take(8)}")
            return
        }
        // The peer is recorded as a member before the reply. envelope() runs before the
        // RoomJoinDto argument is evaluated, so the join carries the sequence number its own
        // envelope just took, unless another send interleaves.
        onRoomJoin(link, invitedRoom)
        link.connection.send(
            LiveProtocol.encode(
                envelope(session, localDeviceId, localUserId).copy(roomJoin = RoomJoinDto(invitedRoom, sequence)),
            ),
        )
    }

    private fun onRoomJoin(link: PeerLink, room: String) {
        if (room.isBlank()) return
        // Membership is kept per room; a repeat join changes nothing and is not logged.
        val members = roomMembers.computeIfAbsent(room) { ConcurrentHashMap.newKeySet() }
        if (members.add(link.peer.deviceId)) log("peer ${link.peer.deviceId.take(8)} is in room ${room.take(8)}")
        publishRoomPeers()
        // Only a join to this drawing's own room touches the canvas.
        if (room == roomId) {
            editCanvas { canvas -> canvas.reclaim(link.peer.deviceId) }
        }
    }

    private fun onRoomLeave(
        link: PeerLink,
        leftRoom: String,
        keepsWork: Boolean = false,
    ) {
        if (leftRoom.isBlank()) return
        // The peer leaves the room's member set. Only a leave from this device's own room changes
        // the canvas, handing the peer's marks over when keepsWork is set and forgetting them
        // otherwise.
        roomMembers[leftRoom]?.remove(link.peer.deviceId)
        publishRoomPeers()
        log("peer ${link.peer.deviceId.take(8)} left room ${leftRoom.take(8)}")
        if (leftRoom == roomId) {
            if (keepsWork) editCanvas { it.handOver(link.peer.deviceId) } else editCanvas { canvas -> canvas.forget(link.peer.deviceId) }
        }
    }

    /**
     * Leaves this device's room: tells every authenticated peer, passing on
     * [keepsWork], and forgets the invites sent for that room.
     */
    private fun leaveRoom(
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
        keepsWork: Boolean = false,
    ) {
        // roomId and the local member sets are kept. Only the announcement keys for this room are
        // removed, so returning to it announces the room again.
        val roomId = roomId.takeIf(String::isNotBlank) ?: return
        links.values.filter { it.authenticated }.forEach { link ->
            link.connection.send(
                LiveProtocol.encode(
                    envelope(session, localDeviceId, localUserId).copy(roomLeave = RoomLeaveDto(roomId, keepsWork)),
                ),
            )
        }
        roomInvites.removeIf { it.endsWith(":$roomId") }
        log("left room ${roomId.take(8)}")
    }

    /**
     * The local room mark ids were posted: tells every authenticated room member.
     */
    fun committed(markIds: Set<String>) {
        // The commit is sent only to authenticated peers recorded as members of this device's
        // room; with no room, no ids or no session, nothing is sent.
        val roomId = roomId.takeIf(String::isNotBlank) ?: return
        if (markIds.isEmpty()) return
        val current = current ?: return
        val roomPeerIds = roomMembers[roomId].orEmpty()
        links.values
            .filter { it.authenticated && it.peer.deviceId in roomPeerIds }
            .forEach { link ->
                link.connection.send(
                    LiveProtocol.encode(
                        envelope(current.session, current.deviceId, current.userId)
                            .copy(roomCommitted = RoomCommittedDto(roomId, markIds.toList())),
                    ),
                )
            }
        log("told room ${roomId.take(8)} that ${markIds.size} marks were posted")
    }

    /** Closes and forgets a link; stops the session once no link is left, unless [keepSession]. */
    private fun drop(
        link: PeerLink,
        keepSession: Boolean = false,
    ) {
        // The link stored under this device id is removed and closed whichever link it is, and the
        // device is removed from every room's members. The session stops once no link is left,
        // unless keepSession is set.
        log("closing" + (if (link.invite != null) " the invitation's" else "") + " link to ${link.peer.deviceId.take(8)}: dropped")
        link.heartbeat?.cancel()
        links.remove(link.peer.deviceId)?.connection?.close()
        roomMembers.values.forEach { it.remove(link.peer.deviceId) }
        publishRoomPeers()
        editCanvas { canvas -> canvas.forget(link.peer.deviceId) }
        _diagnostics.update {
            it.copy(
                peers = links.size,
                provenPeers = proven(),
                provenPeerIdentities = provenIdentities(),
            )
        }
        if (links.isEmpty() && !keepSession) stop()
    }

    internal suspend fun lostLink(link: PeerLink, session: LiveSession, localDeviceId: String, localUserId: String) {
        // A link that has already been replaced only needs its heartbeat stopped.
        if (links[link.peer.deviceId] !== link) {
            link.heartbeat?.cancel()
            return
        }
        // The first loss while the data channel is still open is renegotiated in place, and
        // restarted marks it. A second loss before frames flow again, when onFrame clears the
        // flag, takes the rebuild path below.
        if (!link.restarted && link.connection.channelIsOpen()) {
            link.restarted = true
            link.lastSeenMillis = System.currentTimeMillis()
            // After the window is gone, a new one is asked for first so that the renegotiation has
            // a session to post in.
            if (signallingGone) {
                if (!renewWindow()) {
                    log("still no window; leaving the link to the ordinary path")
                }
            }
            if (negotiate(link, session, localDeviceId)) {
                return
            }
            if (renewWindow()) {
                negotiate(link, session, localDeviceId)
            }
            return
        }
        // The link loses its proof, and reconnect rebuilds or ends it.
        link.authenticated = false
        link.outstanding = null
        reconnect(link)
    }

    private suspend fun restartIce(link: PeerLink, session: LiveSession): Boolean {
        // This marks the connection for an ICE restart before creating the offer, so the offer
        // carries fresh ICE credentials. The offer is posted with the "ice-restart:" prefix.
        link.connection.restartIce()
        val offer = link.connection.createOffer()
        if (offer == null) {
            log("could not make a restart offer")
            return false
        }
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
        // The window held by reconnectContext is used when there is one, so a renewed window takes
        // precedence.
        val window = reconnectContext?.session ?: session
        // The side with the lower device id restarts ICE itself; the other side asks it to.
        if (localDeviceId < link.peer.deviceId) {
            return restartIce(link, window)
        }
        val asked = post(window.sessionId, link.peer.deviceId, SignalType.BYE, "restart-ice")
        if (asked) {
            log("asked ${link.peer.deviceId.take(8)} to restart ICE")
        }
        return asked
    }

    private suspend fun renewWindow(): Boolean {
        val context = reconnectContext ?: return false
        val conversationId = context.session.conversationId
        val noteId = context.session.noteId
        log("no window to negotiate in; asking for another")
        // A new window is opened for the same conversation and note. It becomes current, takes
        // over reconnectContext in sessionScope and is synced. A failure changes nothing.
        return when (val next = signaling.open(conversationId, noteId.orEmpty())) {
            is AppResult.Success -> {
                val session = next.value
                current = Current(session, context.localDeviceId, context.localUserId)
                reconnectContext = context.copy(scope = sessionScope, session = session)
                signallingGone = false
                _diagnostics.update { it.copy(sessionId = session.sessionId) }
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

    /**
     * Rebuilds a lost link to the same peer on a fresh handshake, or ends the
     * session, with a reason, when that is not possible.
     */
    internal fun reconnect(link: PeerLink) {
        // In the background the lost link is left as it is; it is neither rebuilt nor dropped.
        if (!foreground.isForeground) {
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
        link.heartbeat?.cancel()
        editCanvas { it.forget(link.peer.deviceId) }
        // Without signalling the handshake has no transport, so the session is stopped.
        // Diagnostics are then replaced with a FAILED state that keeps only the log, and a retry
        // is scheduled.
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
        // The two-argument remove succeeds only if this link is still the stored one. A link
        // already replaced or torn down stops here.
        if (!links.remove(link.peer.deviceId, link)) return // already replaced or torn
        // For example, with MAX_LINK_REBUILDS 4, the fifth rebuild of the same peer without an
        // authentication in between ends the session.
        val count = (rebuilds[link.peer.deviceId] ?: 0) + 1
        rebuilds[link.peer.deviceId] = count
        if (count > MAX_LINK_REBUILDS) {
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
            d.copy(
                state = if (c == 0) ConnectionState.CONNECTING else ConnectionState.CONNECTED,
                peers = links.size,
                provenPeers = c,
                provenPeerIdentities = provenIdentities(),
                peerAuthenticated = c > 0,
                failure = LiveFailure.CONNECTION_LOST,
            )
        }
        log("reconnecting ${link.peer.deviceId.take(8)}")
        wake.trySend(Unit)
        // The lower device id offers the new link. The higher one asks the peer with a RESET
        // goodbye and ends the session if that cannot be posted and no link is left.
        if (context.localDeviceId < link.peer.deviceId) {
            context.scope.launch {
                offerTo(
                    context.scope, link.peer, context.session,
                    context.localDeviceId, context.localUserId, context.ice, context.relayOnly,
                )
            }
        } else {
            // The lower id offers; ask the peer with a reset goodbye to rebuild.
            context.scope.launch {
                if (!post(context.session.sessionId, link.peer.deviceId, SignalType.BYE, RESET) &&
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
        // This goes through reconnect exactly as a real transport loss would.
        links[peerDeviceId]?.let { reconnect(it) }
    }

    /** Test hook only: force the same cleanup as a lost heartbeat. */
    internal suspend fun simulateHeartbeatLossForTest(peerDeviceId: String) {
        val link = links[peerDeviceId] ?: return
        val context = reconnectContext ?: return
        // This needs both a link and a reconnect context; without either it does nothing.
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

    internal suspend fun onFrame(
        link: PeerLink,
        bytes: ByteArray,
        session: LiveSession,
        localDeviceId: String,
        localUserId: String,
    ) {
        val peer = link.peer
        val connection = link.connection
        // Every frame is counted, including those dropped below.
        _diagnostics.update { it.copy(framesReceived = it.framesReceived + 1) }
        // Time from the channel opening to the first frame, for diagnostics.
        if (link.firstFrameAtMillis == 0L && link.channelOpenedAtMillis != 0L) {
            link.firstFrameAtMillis = System.currentTimeMillis()
            log(
                "first frame from ${link.peer.deviceId.take(8)} " +
                    "${link.firstFrameAtMillis - link.channelOpenedAtMillis}ms after the channel opened"
            )
        }
        // Any frame shows that a restarted link is carrying traffic again. Clearing the flag lets
        // a later loss be renegotiated once more.
        if (link.restarted) {
            link.restarted = false
            log("link to ${link.peer.deviceId.take(8)} carrying frames again")
        }
        // The silence timer is reset by any frame, even one that then fails to decode or is
        // dropped.
        link.lastSeenMillis = System.currentTimeMillis()
        val envelope = LiveProtocol.decode(bytes)
        if (envelope == null) {
            log("undecodable frame dropped")
            return
        }
        // Frames naming another note or room than the one on screen are dropped before any
        // handling.
        drawingFrameRejection(envelope, viewingNoteId, roomId)?.let {
            log("frame for $it dropped")
            return
        }
        // Before authentication only hello, challenge, response and probe frames get through.
        if (!link.authenticated) {
            unauthenticatedControlFrame(envelope)?.let {
                log("$it before auth dropped")
                return
            }
        }
        when {
            envelope.linkProbe != null -> onProbe(link, envelope.linkProbe!!, session, localDeviceId, localUserId)
            // A ping is answered with a pong carrying the same nonce.
            envelope.heartbeatPing != null -> {
                val ping = envelope.heartbeatPing!!
                connection.send(
                    LiveProtocol.encode(
                        envelope(session, localDeviceId, localUserId).copy(
                            heartbeatPong = HeartbeatPongDto(nonce = ping.nonce),
                        )
                    )
                )
            }
            envelope.heartbeatPong != null -> Unit
            // A peer offering no version this side can speak is refused and its link dropped.
            envelope.hello != null -> {
                val hello = envelope.hello!!
                if (!LiveProtocol.negotiable(hello.supportedProtocolVersions)) {
                    log("peer speaks no version this build understands")
                    _diagnostics.update { it.copy(failure = LiveFailure.PEER_REFUSED) }
                    drop(link)
                }
            }
            envelope.roomInvite != null -> onRoomInvite(link, envelope.roomInvite!!.roomId, session, localDeviceId, localUserId)
            envelope.roomJoin != null -> onRoomJoin(link, envelope.roomJoin!!.roomId)
            envelope.roomLeave != null -> onRoomLeave(link, envelope.roomLeave!!.roomId, envelope.roomLeave!!.keepsWork)
            // A commit is emitted only for this device's own, non-blank room.
            envelope.roomCommitted != null -> {
                val committed = envelope.roomCommitted!!
                // A blank room id never matches, even if roomId is blank too.
                if (committed.roomId.isNotBlank() && committed.roomId == roomId) {
                    _commits.tryEmit(
                        RoomCommit(
                            deviceId = link.peer.deviceId,
                            userId = link.peer.userId,
                            markIds = committed.markIds.toSet(),
                        )
                    )
                    log("${link.peer.deviceId.take(8)} posted ${committed.markIds.size} marks")
                }
            }
            // The peer is removed from the closed room's members; the canvas is not changed.
            envelope.roomClosed != null -> {
                val closed = envelope.roomClosed!!
                roomMembers[closed.roomId]?.remove(link.peer.deviceId)
                publishRoomPeers()
                log("the drawing in room ${closed.roomId.take(8)} ended${closed.reason.ifBlank { null }?.let { " ($it)" } ?: ""}")
            }
            // The challenge to sign names the peer as challenger and this device as responder. A
            // malformed challenge, whose construction throws, is dropped without reply.
            envelope.authChallenge != null -> {
                val challenge = envelope.authChallenge!!
                val challengeToSign = runCatching {
                    PeerChallenge(session.sessionId, peer.deviceId, localDeviceId, challenge.nonce, challenge.expiresAtMillis)
                }.getOrNull() ?: run {
                    log("malformed challenge dropped")
                    return
                }
                val signStartedAt = System.currentTimeMillis()
                // When forgeSignatures is set, forged() signs instead of signer.
                val signature = if (forgeSignatures) forged(challengeToSign.preimage()) else signer.sign(challengeToSign.preimage())
                when (signature) {
                    is AppResult.Success -> {
                        connection.send(
                            LiveProtocol.encode(
                                envelope(session, localDeviceId, localUserId).copy(
                                    authResponse = AuthResponseDto(signature = signature.value)
                                )
                            )
                        )
                        log("answered ${peer.deviceId.take(8)}'s challenge in ${System.currentTimeMillis() - signStartedAt}ms")
                    }
                    is AppResult.Failure -> log("cannot sign: ${signature.error}")
                }
            }
            // Strokes are decoded again after the check, and are applied only from authenticated
            // links.
            StrokeCodec.decode(envelope) != null -> {
                if (!link.authenticated) {
                    log("stroke before auth dropped")
                    return
                }
                val operation = StrokeCodec.decode(envelope)!!
                // The identity the envelope claims is passed alongside the link's proven identity,
                // so the canvas receives both.
                val claimed = envelope.senderDeviceId.takeIf { it.isNotEmpty() }
                    ?.let { PeerIdentity(envelope.senderUserId, it) }
                                editCanvas { canvas -> canvas.apply(PeerIdentity(peer.userId, peer.deviceId), claimed, operation) }
            }
            StickerCodec.decodeChunk(envelope) != null -> {
                if (!link.authenticated) {
                    log("image before auth dropped")
                    return
                }
                val chunk = StickerCodec.decodeChunk(envelope)!!
                // ImageAssembly is replaced, not mutated. accept returns the next state and, once
                // every chunk has arrived, the assembled bytes.
                val (next, assembled) = link.images.accept(chunk)
                link.images = next
                if (assembled != null) {
                    when (val stored = stickers.store(chunk.imageId, assembled)) {
                        is AppResult.Success -> Unit
                        is AppResult.Failure -> log("peer image rejected: ${stored.error}")
                    }
                }
            }
            StickerCodec.decode(envelope) != null -> {
                if (!link.authenticated) {
                    log("image op before auth dropped")
                    return
                }
                val operation = StickerCodec.decode(envelope)!!
                val claimed = envelope.senderDeviceId.takeIf { it.isNotEmpty() }
                    ?.let { PeerIdentity(envelope.senderUserId, it) }
                editCanvas { canvas -> canvas.apply(PeerIdentity(peer.userId, peer.deviceId), claimed, operation) }
            }
            // A response is checked only against this link's outstanding challenge. Without one it
            // is dropped.
            envelope.authResponse != null -> {
                val challenge = link.outstanding
                if (challenge == null) {
                    log("unsolicited auth response dropped")
                    return
                }
                // verify returns null on success and the rejection otherwise. A rejected peer is
                // recorded in diagnostics and its link dropped.
                when (val verified = PeerAuthentication.verify(
                    challenge = challenge,
                    signature = envelope.authResponse!!.signature,
                    peerPublicKeySpki = peer.identityPublicKey,
                    nowMillis = System.currentTimeMillis(),
                    ledger = ledger,
                )) {
                    null -> {
                        link.authenticated = true
                        link.outstanding = null
                        startHeartbeat(sessionScope, link, session, localDeviceId, localUserId)
                        announceRoom(link, session, localDeviceId, localUserId)
                        // A successful authentication restores the full retry budget.
                        retriesLeft = 6
                        rebuilds.remove(peer.deviceId)
                        log(
                            "peer ${peer.deviceId.take(8)} authenticated (" +
                                "${System.currentTimeMillis() - link.challengedAtMillis}ms after challenging)"
                        )
                        _diagnostics.update {
                            it.copy(
                                state = ConnectionState.CONNECTED,
                                peerAuthenticated = true,
                                provenPeers = proven(),
                                provenPeerIdentities = provenIdentities(),
                                connectedAtMillis = System.currentTimeMillis(),
                            )
                        }
                        connection.selectedPath()?.let {
                            // The path counts as relayed if its description contains "relay".
                            // armLinger uses this to pick the shorter linger.
                            link.relayedPath = it.contains("relay")
                            log("path $it")
                            _diagnostics.update { current -> current.copy(selectedPath = it) }
                        }
                    }
                    else -> {
                        log("peer refused: $verified")
                        _diagnostics.update { it.copy(rejection = verified, failure = LiveFailure.PEER_REFUSED) }
                        drop(link)
                    }
                }
            }
        }
    }

    /**
     * Signs with a freshly generated key instead of the device's own, on purpose.
     */
    private fun forged(preimage: ByteArray): AppResult<ByteArray> {
        // A new P-256 key pair is generated on each call, and the preimage is signed with
        // SHA256withECDSA, so the signature does not come from the device's identity key.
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
    internal fun envelope(session: LiveSession, deviceId: String, userId: String) = EnvelopeDto(
        protocolVersion = LiveProtocol.PROTOCOL_VERSION,
        sessionId = session.sessionId,
        noteId = viewingNoteId.ifBlank { session.noteId.orEmpty() },
        // The room, but only while the viewed note is the session's own note.
        roomId = if (viewingNoteId.isNotBlank() && viewingNoteId == sessionNoteId) roomId else "",
        senderUserId = userId,
        senderDeviceId = deviceId,
        messageId = UUID.randomUUID().toString(),
        // Increases by one with every envelope.
        sequence = synchronized(this) { ++sequence },
    )

    /**
     * Posts a setup message, through the room first and through the repository
     * otherwise, and reports whether it was delivered.
     */
    internal suspend fun post(
        sessionId: String,
        toDeviceId: String,
        type: SignalType,
        payload: String,
    ): Boolean {
        // The room is tried first. If it does not carry the message, the repository send is given
        // 10 s, and a timeout counts as not delivered.
        if (signaling.sendThroughRoom(sessionId, toDeviceId, type, payload)) return true
        val outcome = withTimeoutOrNull(10_000) {
            signaling.send(
                sessionId = sessionId,
                toDeviceId = toDeviceId,
                type = type,
                payload = payload,
            )
        }
        when (outcome) {
            is AppResult.Failure ->
                log("$type to ${toDeviceId.take(8)} refused: ${outcome.error}")
            null ->
                log("$type to ${toDeviceId.take(8)} timed out")
            is AppResult.Success -> Unit
        }
        return outcome is AppResult.Success
    }

    /** Pulls the `typ` out of an ICE candidate line for the transcript. */
    internal fun candidateType(candidate: String): String =
        Regex("typ (\\w+)").find(candidate)?.groupValues?.get(1) ?: "unknown"

    /**
     * This counts the authenticated links.
     */
    private fun proven(): Int = links.values.count { link -> link.authenticated }

    /**
     * This lists the authenticated links' peers as user and device identities.
     */
    private fun provenIdentities(): List<PeerIdentity> = links.values.mapNotNull { link ->
        if (link.authenticated) PeerIdentity(link.peer.userId, link.peer.deviceId) else null
    }

    /** Whether the service answered that the room is no longer there. */
    internal fun DomainError.gone(): Boolean =
        this is DomainError.Service && status in setOf(403, 404, 410)

    /**
     * The room is over.
     */
    internal fun endSession(reason: String) {
        // Peers that are already proven stay connected; only the signalling stops.
        if (proven() > 0) {
            // With proven peers the links stay up: only the run job is cancelled, and
            // signallingGone changes how later losses are handled.
            signallingGone = true
            job?.cancel()
            job = null
            log("negotiation window gone, still connected: $reason")
            return
        }
        log("session ended: $reason")
        // With no proven peer, everything is stopped, diagnostics keep only the log, and an ensure
        // retry is scheduled.
        stop()
        _diagnostics.value = LiveDiagnostics(
            state = ConnectionState.FAILED,
            failure = LiveFailure.CONNECTION_LOST,
            log = _diagnostics.value.log,
        )
        retryEnsureSoon()
    }

    internal fun log(line: String) {
        println("NibiLive: $line")
        // Only the last 60 lines are kept in diagnostics.
        _diagnostics.update { it.copy(log = (it.log + line).takeLast(60)) }
    }

    internal fun MutableStateFlow<LiveDiagnostics>.update(
        transform: (LiveDiagnostics) -> LiveDiagnostics,
    ) {
        // This is a compare-and-set loop. transform can run more than once when another thread
        // changes the value in between, so it only computes the new value.
        while (true) {
            val previous = value
            if (compareAndSet(previous, transform(previous))) return
        }
    }

    /**
     * This holds what envelopes are built from: the session, this device and this user.
     */
    internal data class Current(
        val session: LiveSession,
        val deviceId: String,
        val userId: String,
    )

    /**
     * Equality of this data class is what ensure uses to decide whether a request is new.
     */
    internal data class EnsureRequest(
        val conversationId: String,
        val noteId: String,
        val creatorUserId: String,
        val localDeviceId: String,
        val localUserId: String,
    )

    private data class IncomingExpectation(
        val conversationId: String,
        val noteId: String,
        val deviceId: String,
        val userId: String,
    )

    /**
     * A PeerLink holds one remote device's connection and the per-link state that the handshake,
     * authentication, heartbeat, probes and images share. Its fields are volatile or concurrent
     * because signal collection, frames and timers touch them from different coroutines.
     */
    internal class PeerLink(
        val peer: LiveMember,
        val connection: WebRtcConnection,
    ) {
        /**
         * This is the age that apply compares with 15 s to ignore rebuild and restart requests for
         * a link that is still new.
         */
        val createdAtMillis: Long = System.currentTimeMillis()

        /**
         * This starts as true, meaning "no description pending". offerTo, apply and restartIce set
         * it to false just before setLocal.
         */
        @Volatile
        var descriptionSent: Boolean = true

        /**
         * This is when the last offer on this link was posted; apply's glare check measures from
         * it.
         */
        @Volatile
        var offeredAtMillis: Long = 0L

        /**
         * These are candidates held while a description is in flight. Every access here
         * synchronizes on the list itself.
         */
        val heldCandidates: MutableList<String> = ArrayList()

        /**
         * This is the challenge sent to the peer and not yet answered. It is cleared on success
         * and on reconnect.
         */
        @Volatile
        var outstanding: PeerChallenge? = null

        @Volatile
        var authenticated: Boolean = false

        @Volatile
        var lastSeenMillis: Long = System.currentTimeMillis()

        /**
         * This is null until authentication reads the selected path.
         */
        @Volatile
        var relayedPath: Boolean? = null

        @Volatile
        var heartbeat: Job? = null

        @Volatile
        var heartbeatNonce: Long = 0L

        @Volatile
        var challengedAtMillis: Long = 0L

        /**
         * This is true between starting an in-place renegotiation and the next frame from the
         * peer.
         */
        @Volatile
        var restarted: Boolean = false

        @Volatile
        var channelOpenedAtMillis: Long = 0L

        @Volatile
        var firstFrameAtMillis: Long = 0L

        /**
         * This is 0 until the first probe picks a nonzero nonce.
         */
        @Volatile
        var probeNonce: Long = 0L

        /**
         * This maps probe index to send time; an entry is removed when its echo arrives.
         */
        val probeSentAtMillis: MutableMap<Int, Long> = ConcurrentHashMap()

        @Volatile
        var invite: InviteLink? = null

        /**
         * This batches locally gathered candidates; answerInvitation flushes it into the
         * invitation's accept call.
         */
        val candidates = CandidateBatcher()

        /**
         * This is replaced wholesale with the state that accept returns for each chunk.
         */
        @Volatile
        var images: ImageAssembly = ImageAssembly()

        /**
         * These are the image ids already sent on this link; sendSticker removes an id again after
         * a failed chunk.
         */
        val imagesSent: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    /**
     * This is an answer built ahead of need: the invitation, its session, the ICE configuration
     * used and a connection with the inviter's offer already applied.
     */
    private class PreparedInvite(
        val bootstrap: LiveInviteBootstrap,
        val session: LiveSession,
        val ice: IceConfiguration,
        val connection: WebRtcConnection,
    )

    /**
     * This is a data class so that renewWindow can copy it with a new scope and session while
     * keeping the identities, ICE configuration and relay setting.
     */
    private data class ReconnectContext(
        val scope: CoroutineScope,
        val session: LiveSession,
        val localDeviceId: String,
        val localUserId: String,
        val ice: IceConfiguration,
        val relayOnly: Boolean,
    )

    /**
     * A peer's report that its marks were posted in this device's room.
     */
    data class RoomCommit(
        val deviceId: String,
        val userId: String,
        val markIds: Set<String>,
    )
}

/** Whether [ice] can still be used at [nowMillis]: it has not expired yet. */
internal fun iceUsable(ice: IceConfiguration, nowMillis: Long): Boolean = ice.expiresAt > nowMillis

/** Whether a peer last heard from at [lastSeenMillis] has been silent too long at [nowMillis]. */
internal fun heartbeatExpired(nowMillis: Long, lastSeenMillis: Long): Boolean = nowMillis - lastSeenMillis > 10_000L

/** Milliseconds left of the step-out grace that ends at [steppedOutUntil]; 0 once it is over. */
internal fun stepOutRemaining(nowMillis: Long, steppedOutUntil: Long): Long = (steppedOutUntil - nowMillis).coerceAtLeast(0L)

/** The wait before quick retry number [attempt] of ensure: 2 s each, as in retryEnsureSoon. */
internal fun ensureRetryDelayMillis(attempt: Int): Long = 2_000L

/** The inner SDP of an ICE-restart offer ("ice-restart:" and the SDP), or null for a fresh offer. */
internal fun restartOfferSdp(payload: String): String? = payload.takeIf { it.startsWith("ice-restart:") }?.removePrefix("ice-restart:")

/** Whether our own unanswered offer, out for [stoodAloneMillis], still beats the peer's offer. */
internal fun offerStillStands(stoodAloneMillis: Long): Boolean = stoodAloneMillis < 10_000L

/**
 * Why a frame is not for what this device shows, or null when it is: a frame naming another note
 * than [viewingNoteId], or another room than [roomId], while both sides name one.
 */
internal fun drawingFrameRejection(envelope: EnvelopeDto, viewingNoteId: String, roomId: String): String? = when {
    // Both sides must name a note for a mismatch to count. For example, an envelope for note "n2"
    // while viewing "n1" is dropped, while an envelope with no note, or nothing being viewed,
    // passes.
    envelope.noteId.isNotBlank() && viewingNoteId.isNotBlank() && envelope.noteId != viewingNoteId -> "note ${envelope.noteId.take(8)}"
    // The room is checked the same way: a blank room on either side never rejects.
    envelope.roomId.isNotBlank() && roomId.isNotBlank() && envelope.roomId != roomId -> "room ${envelope.roomId.take(8)}"
    else -> null
}

/**
 * What [envelope] carries that a link may not receive before it authenticates, or null when it is
 * a control frame (hello, challenge, response, probe).
 */
internal fun unauthenticatedControlFrame(envelope: EnvelopeDto): String? = when {
    // These four kinds are the handshake, so they pass before authentication. Every other kind is
    // named in the log when dropped.
    envelope.hello != null || envelope.authChallenge != null || envelope.authResponse != null || envelope.linkProbe != null -> null
    envelope.heartbeatPing != null || envelope.heartbeatPong != null -> "heartbeat"
    // Any of the five room messages counts as one; anything else left over counts as drawing.
    envelope.roomInvite != null || envelope.roomJoin != null || envelope.roomLeave != null ||
        envelope.roomClosed != null || envelope.roomCommitted != null -> "room message"
    else -> "drawing"
}
