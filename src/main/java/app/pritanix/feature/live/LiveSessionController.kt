package app.pritanix.feature.live

import android.content.Context
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInviteAnswerBus
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveInviteRepository
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.NetworkChanges
import app.pritanix.domain.live.PeerAuthentication
import app.pritanix.domain.live.PeerSigner
import app.pritanix.domain.live.SessionCanvas
import app.pritanix.domain.live.SignalNudgeBus
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.push.AppForeground
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.PeerConnectionFactory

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
        const val RESET = "reset"
        const val RESET_GRACE_MILLIS = 15_000L
        const val ROOM_RETRY_MAX_MILLIS = 8_000L
        const val ROOM_RETRY_MIN_MILLIS = 500L
        const val ROOM_SAFETY_POLL_MILLIS = 5_000L
        const val SIGNAL_POST_TIMEOUT_MILLIS = 10_000L
        const val SWITCHING = "switching"
    }

    private class OutstandingInvite(
        val inviteId: String,
        val expiresAtMillis: Long,
        val conversationId: String,
        val noteId: String,
    ) {
        /**
         * The comparison is strict, so an invite whose expiry equals now already counts as
         * expired.
         */
        fun isLive(now: Long): Boolean = expiresAtMillis > now
    }

    private var avoidRelay = false

    @Volatile
    private var cachedIce: IceConfiguration? = null

    internal var current: Current? = null

    @Volatile
    internal var drawingSinceMillis: Long = 0L

    private var eagerWatch: Job? = null

    private var ensureJob: Job? = null

    @Volatile
    private var factory: PeerConnectionFactory? = null

    private var forgeSignatures = false

    private var incoming: IncomingExpectation? = null

    private var incomingWithoutCanvasJob: Job? = null

    private var job: Job? = null

    @Volatile
    private var lastEnsure: EnsureRequest? = null

    @Volatile
    private var leftAtMillis: Long = 0L

    private var lingerJob: Job? = null

    @Volatile
    private var reconnectContext: ReconnectContext? = null

    @Volatile
    internal var retriesLeft: Int = 0

    private var retryJob: Job? = null

    private var sequence: Long = 0L

    @Volatile
    private var signallingGone = false

    private var slowLookJob: Job? = null

    @Volatile
    private var spare: WebRtcConnection? = null

    private var spareBuiltAtMillis: Long = 0L

    private var spareIce: IceConfiguration? = null

    @Volatile
    internal var stepOutWatch: Job? = null

    @Volatile
    internal var steppedOutUntil: Long = 0L

    private var verboseLogging = false

    @Volatile
    private var incomingWithoutCanvasNoteId = ""

    /**
     * AtomicReference lets threads swap or clear the pending invite without a lock.
     */
    private val outstandingInvite = AtomicReference<OutstandingInvite?>(null)

    private val inviting = AtomicBoolean(false)

    private val preparedInvites = ConcurrentHashMap<String, PreparedInvite>()

    private val preparingInvites = ConcurrentHashMap<String, Job>()

    @Volatile
    private var viewingNoteId = ""

    @Volatile
    private var sessionNoteId = ""

    @Volatile
    private var startingNoteId = ""

    @Volatile
    internal var switchingWindowId = ""

    @Volatile
    private var eagerConversationId = ""

    /**
     * Keyed by invite id. Each value is a channel that a waiting coroutine can receive on.
     */
    private val answeredInvites = ConcurrentHashMap<String, Channel<Unit>>()

    internal val _diagnostics = MutableStateFlow(LiveDiagnostics())

    val diagnostics: StateFlow<LiveDiagnostics> = _diagnostics.asStateFlow()

    private val factoryLock = Any()

    private val spareLock = Any()

    internal val links = ConcurrentHashMap<String, PeerLink>()

    internal val offered: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    private val goodbyes = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()

    private val _room = MutableStateFlow("")

    val room: StateFlow<String> = _room.asStateFlow()

    private val _roomPeers = MutableStateFlow<Set<String>>(emptySet())

    val roomPeers: StateFlow<Set<String>> = _roomPeers.asStateFlow()

    /**
     * The extra buffer lets up to 16 commits queue for slow collectors before emit suspends. With
     * no collector at all, a commit is dropped.
     */
    private val _commits = MutableSharedFlow<RoomCommit>(extraBufferCapacity = 16)

    val commits: SharedFlow<RoomCommit> = _commits.asSharedFlow()

    private val roomMembers = ConcurrentHashMap<String, Set<String>>()

    private val roomInvites: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    private val rebuilds = ConcurrentHashMap<String, Int>()

    private val ledger = PeerAuthentication.NonceLedger()

    private val random = SecureRandom()

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, such as the
     * network and foreground collectors started in init.
     */
    internal val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Network changes are collected for as long as sessionScope lives, starting when the
        // singleton is constructed.
        sessionScope.launch { networkChanges.changes.collect { change -> onNetworkChanged(change) } }
        nudges.register(this)
        sessionScope.launch {
            // Only a change to foreground calls onForeground. Going to the background is ignored
            // here.
            foreground.changes.collect { foreground ->
                if (foreground) onForeground()
            }
        }
    }

    /**
     * CONFLATED lets send never suspend, and several wake signals sent before the receiver runs
     * collapse into one.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Conflated like wake, so repeated kicks only cause one extra pass.
     */
    private val roomKick = Channel<Unit>(Channel.CONFLATED)

    private val _inEditor = MutableStateFlow(false)

    val inEditor: StateFlow<Boolean> = _inEditor.asStateFlow()

    private val _remoteStrokes = MutableStateFlow(SessionCanvas())

    val remoteStrokes: StateFlow<SessionCanvas> = _remoteStrokes.asStateFlow()

    private val canvasLock = Any()

    /** After a pause, looks for the note's peer once more if the note is still being viewed in the
     *  foreground and no link has come up or been authenticated. */
    private fun armSlowLook(request: EnsureRequest) {
        // Only one slow look can be pending. Calling this again while one waits does nothing and
        // does not restart the 20-second timer.
        if (slowLookJob?.isActive == true) return
        slowLookJob = sessionScope.launch {
            delay(20_000L)
            // The retry is dropped if the app went to the background during the wait.
            if (!foreground.isForeground) return@launch
            // The retry is also dropped if the user has since moved to another note, so an old
            // request never starts a search for a note no longer on screen.
            if (viewingNoteId != request.noteId) return@launch
            // The retry runs only when no ensure job is running and the peer is still
            // unauthenticated. A live or working link is left alone.
            if (job?.isActive != true && !_diagnostics.value.peerAuthenticated) {
                // Resets the retry budget before calling ensure, so this second look gets six
                // fresh attempts however many the first search used.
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
}
