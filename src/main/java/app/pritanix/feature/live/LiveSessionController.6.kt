package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.IceConfiguration
import app.pritanix.domain.live.LiveFailure
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.LiveSignalingRepository
import app.pritanix.domain.live.SignalNudgeListener
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class LiveSessionController @Inject constructor(
    private val signaling: LiveSignalingRepository,
) : SignalNudgeListener, LiveInviteAnswerListener {

    private val _diagnostics =
        MutableStateFlow(LiveDiagnostics(relayOnly = true))

    /** The signalling session that's currently running (set by [run]). */
    private var current: Current? = null

    /** What [run] last started the session with, kept for reconnecting. */
    private var reconnectContext: ReconnectContext? = null

    private val links = ConcurrentHashMap<String, PeerLink>()

    @Volatile private var leftAtMillis: Long = 0L

    private var lingerJob: Job? = null

    /** The last room ensure; a failed [run] for its note retries it. */
    @Volatile private var lastEnsure: EnsureRequest? = null

    /**
     * Note of an incoming session handled without a canvas; its job is cancelled
     * when a session for another note starts.
     */
    @Volatile private var incomingWithoutCanvasNoteId: String = ""
    private var incomingWithoutCanvasJob: Job? = null

    /** The last ICE configuration, reused while it is still usable. */
    @Volatile private var cachedIce: IceConfiguration? = null

    /** The note [run] is being started for; cleared once a session is up. */
    @Volatile private var startingNoteId: String = ""

    @Volatile private var switchingWindowId: String = ""

    /** The noteId of the live session that's currently running. */
    @Volatile private var sessionNoteId: String = ""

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
        // An already opened session wins over joinSessionId; open() with conversationId and noteId
        // runs only when neither is given.
        val session = when {
            opened != null -> opened
            joinSessionId != null -> when (val r = signaling.join(joinSessionId)) {
                is AppResult.Success -> r.value
                is AppResult.Failure -> {
                    log("signalling refused: ${r.error}")
                    // Every early return clears switchingWindowId, so a failed start never leaves
                    // a window switch pending.
                    switchingWindowId = ""
                    _diagnostics.update { it.copy(state = ConnectionState.FAILED, failure = LiveFailure.SIGNALLING_UNAVAILABLE) }
                    // Retries the last room ensure only when it was for this same note, so a
                    // failure never retries an ensure for another note.
                    if (noteId != null && lastEnsure?.noteId == noteId) retryEnsureSoon()
                    return
                }
            }
            else -> when (val r = signaling.open(conversationId, noteId)) {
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
        // The note is recorded before any ICE fetch, so it stays set even if ICE then fails and
        // run returns.
        sessionNoteId = session.noteId.orEmpty()
        startingNoteId = ""
        setRoomId(session.roomId.orEmpty())
        // Drop a canvas-less incoming session that belongs to another note.
        if (incomingWithoutCanvasNoteId.isNotBlank() && incomingWithoutCanvasNoteId != session.noteId.orEmpty()) {
            incomingWithoutCanvasJob?.cancel()
        }
        // A new session cancels the pending linger job and resets leftAtMillis to its initial 0.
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
                // Unlike a signalling failure, a missing ICE configuration does not retry the room
                // ensure.
                _diagnostics.update { it.copy(state = ConnectionState.FAILED, failure = LiveFailure.ICE_UNAVAILABLE) }
                return
            }
        }
        // Stored even when reused, which leaves the cache unchanged in that case.
        cachedIce = ice
        // Whole seconds left, truncated: expiresAt 90,500 ms ahead logs "good for 90s".
        if (iceUsable(ice, System.currentTimeMillis())) log("ICE: ${ice.servers.sumOf { it.urls.size }} urls, relayOnly=$relayOnly, good for ${(ice.expiresAt - System.currentTimeMillis()) / 1000}s")
        else log("ICE: ${ice.servers.sumOf { it.urls.size }} urls, relayOnly=$relayOnly")

        // Set before announcing, so peers are told about the room only once current holds the new
        // session.
        current = Current(session, localDeviceId, localUserId)
        switchingWindowId = ""
        // Tell already authenticated peers about the room.
        links.values.filter { it.authenticated }.forEach { announceRoom(it, session, localDeviceId, localUserId) }
        val scope = CoroutineScope(currentCoroutineContextOf())
        // Keeps the same scope and ICE that syncSession gets, so a reconnect restarts with
        // identical inputs.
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

}
