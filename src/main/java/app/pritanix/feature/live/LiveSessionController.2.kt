package app.pritanix.feature.live

import android.content.Context
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveInviteAnswerBus
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.NetworkChange
import app.pritanix.domain.live.SignalNudgeBus
import app.pritanix.domain.live.SignalNudgeListener
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.PeerConnectionFactory

@Singleton
class LiveSessionController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val nudges: SignalNudgeBus,
    private val inviteAnswers: LiveInviteAnswerBus,
) : SignalNudgeListener, LiveInviteAnswerListener {

    private companion object

    internal val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val links = ConcurrentHashMap<String, PeerLink>()
    private val roomMembers = ConcurrentHashMap<String, Set<String>>()
    /**
     * Conflated, so several kicks before the receiver runs collapse into one, and trySend never
     * suspends.
     */
    private val roomKick = Channel<Unit>(Channel.CONFLATED)

    private var job: Job? = null
    private var retryJob: Job? = null
    @Volatile private var reconnectContext: ReconnectContext? = null
    @Volatile private var cachedIce: IceConfiguration? = null
    @Volatile private var startingNoteId: String = ""
    @Volatile internal var drawingSinceMillis: Long = 0L
    @Volatile internal var steppedOutUntil: Long = 0L

    private val _diagnostics = MutableStateFlow(LiveDiagnostics())
    val diagnostics: StateFlow<LiveDiagnostics> = _diagnostics.asStateFlow()

    var avoidRelay: Boolean = false

    var forgeSignatures: Boolean = false

    var verboseLogging: Boolean = false

    private fun onNetworkChanged(change: NetworkChange) {
        if (!change.connected) {
            log("network lost")
            return
        }
        log("network changed")
        // With no links, any pending retry is replaced by a fresh one and the room is kicked.
        if (links.isEmpty()) {
            retryJob?.cancel()
            retryJob = null
            retryEnsureSoon(true)
            roomKick.trySend(Unit)
            return
        }
        roomKick.trySend(Unit)
        val context = reconnectContext
        links.values.forEach { link ->
            if (context != null && link.connection.channelIsOpen()) {
                // The data channel is still up: try an in-place renegotiation first.
                link.restarted = true
                link.lastSeenMillis = System.currentTimeMillis()
                log("network changed; renegotiating with ${link.peer.deviceId.take(8)}")
                sessionScope.launch {
                    // Renegotiate in place first; if that fails and renewWindow() allows, try once
                    // more, otherwise fall back to a full reconnect.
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

    /** The shared `PeerConnectionFactory`, built on first use. */
    @Volatile private var factory: PeerConnectionFactory? = null
    private val factoryLock = Any()
    /**
     * Double-checked locking: the volatile read skips the lock once built, and the second check
     * inside the lock keeps two racing callers from each building a factory.
     */
    private fun peerFactory(): PeerConnectionFactory =
        factory ?: synchronized(factoryLock) { factory ?: WebRtcConnection.factory(context, verboseLogging).also { factory = it } }

    /** Warm the factory and, optionally, a spare connection to the cached ICE configuration
     *  in the session scope. Failures are ignored. */
    fun warmUp(withSpare: Boolean = false) {
        sessionScope.launch {
            runCatching {
                peerFactory()
                if (withSpare) buildSpare()
            }
        }
    }

    /** A connection built ahead of its link; [takeSpare] hands it out while it is fresh. */
    @Volatile private var spare: WebRtcConnection? = null
    private var spareIce: IceConfiguration? = null
    private var spareBuiltAtMillis = 0L
    private val spareLock = Any()

    private fun buildSpare() {
        val now = System.currentTimeMillis()
        // Without a usable cached ICE configuration no spare is built.
        val ice = cachedIce?.takeIf { iceUsable(it, now) } ?: return
        synchronized(spareLock) {
            // A spare under a minute old is kept; an older one is closed and replaced, and the
            // clock restarts.
            if (spare != null && now - spareBuiltAtMillis < 60_000L) return
            spare?.close()
            spare = WebRtcConnection(peerFactory(), ice, false, avoidRelay, 1) { log("spare $it") }
            spareBuiltAtMillis = now
            spareIce = ice
        }
        log("a connection is gathering ahead of its link")
        val held = spare
        sessionScope.launch {
            // A spare still unused after a minute is closed.
            delay(60_000L)
            synchronized(spareLock) {
                // Identity check, so this timer closes only the spare it was started for, never a
                // newer one built later, and does nothing once that spare has been taken or
                // dropped.
                if (spare === held) {
                    spare?.close()
                    spare = null
                }
            }
        }
    }

    private fun takeSpare(ice: IceConfiguration, relayOnly: Boolean): WebRtcConnection? = synchronized(spareLock) {
        val taken = spare ?: return null
        spare = null
        val fresh = System.currentTimeMillis() - spareBuiltAtMillis < 60_000L
        // A taken spare is always removed from the slot. It is handed out only if under a minute
        // old, not relay-only, and built for an equal ICE configuration; otherwise it is closed
        // and null tells the caller to build its own.
        if (!fresh || relayOnly || spareIce != ice) {
            taken.close()
            return null
        }
        taken
    }

    private fun dropSpare() = synchronized(spareLock) {
        spare?.close()
        spare = null
    }

    private val _room = MutableStateFlow("")
    val room: StateFlow<String> = _room.asStateFlow()
    private var roomId: String
        get() = _room.value
        set(value) {
            _room.value = value
            publishRoomPeers()
        }

    /** Members of the current room; empty when there is no room. */
    private val _roomPeers = MutableStateFlow<Set<String>>(emptySet())
    val roomPeers: StateFlow<Set<String>> = _roomPeers.asStateFlow()

    private fun publishRoomPeers() {
        // A blank room id or an unknown room gives an empty set.
        _roomPeers.value = _room.value.takeIf(String::isNotBlank)?.let { roomMembers[it]?.toSet() } ?: emptySet()
    }

    val commits: SharedFlow<RoomCommit> = MutableSharedFlow(extraBufferCapacity = 32)

    fun start(
        conversationId: String,
        noteId: String?,
        sessionId: String?,
        localDeviceId: String,
        localUserId: String,
        relayOnly: Boolean,
    ) {
        // Any previous session is torn down before the buses are registered again and a new job
        // starts.
        stop()
        drawingSinceMillis = 0L
        startingNoteId = noteId ?: ""
        nudges.register(this)
        inviteAnswers.register(this)
        _diagnostics.value = LiveDiagnostics(
            state = ConnectionState.SIGNALING,
            relayOnly = relayOnly,
            startedAtMillis = System.currentTimeMillis(),
        )
        job = sessionScope.launch {
            // A failure in run() ends only this job, since the scope uses a SupervisorJob, and
            // shows up as FAILED in diagnostics.
            runCatching {
                run(conversationId, noteId, sessionId, localDeviceId, localUserId, relayOnly)
            }.onFailure { failure ->
                log("failed: ${failure.message ?: failure::class.simpleName}")
                _diagnostics.update { it.copy(state = ConnectionState.FAILED) }
            }
        }
    }

    /** Marks the user as stepping out for the next two minutes. */
    fun steppingOut() {
        // For example, a call at 1_000_000 ms sets 1_120_000 ms.
        steppedOutUntil = System.currentTimeMillis() + 120_000L
    }
}
