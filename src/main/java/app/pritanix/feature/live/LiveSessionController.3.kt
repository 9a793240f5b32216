package app.pritanix.feature.live

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.SignalNudge
import app.pritanix.domain.live.SignalNudgeListener
import app.pritanix.domain.push.AppForeground
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class LiveSessionController @Inject constructor(
    private val identityRepository: IdentityRepository,
    internal val foreground: AppForeground,
) : SignalNudgeListener, LiveInviteAnswerListener {

    internal var current: Current? = null
    private var incoming: IncomingExpectation? = null
    private var incomingWithoutCanvasJob: Job? = null
    private var job: Job? = null
    @Volatile private var leftAtMillis: Long = 0L
    private var lingerJob: Job? = null
    @Volatile private var incomingWithoutCanvasNoteId: String = ""
    private val outstandingInvite = AtomicReference<OutstandingInvite?>(null)
    @Volatile private var viewingNoteId: String = ""
    @Volatile private var sessionNoteId: String = ""
    @Volatile private var startingNoteId: String = ""
    @Volatile internal var switchingWindowId: String? = null
    internal val _diagnostics = MutableStateFlow(LiveDiagnostics())
    internal val links = ConcurrentHashMap<String, PeerLink>()
    internal val offered: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    internal val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    private val _inEditor = MutableStateFlow(false)
    val inEditor: StateFlow<Boolean> = _inEditor.asStateFlow()

    /** An invitation this device has sent, live until [expiresAtMillis]. */
    private class OutstandingInvite(
        val inviteId: String,
        val expiresAtMillis: Long,
        val conversationId: String,
        val noteId: String,
    ) {
        // Strictly greater, so at exactly expiresAtMillis the invitation is no longer live.
        fun isLive(now: Long): Boolean = expiresAtMillis > now
    }

    // A nudge matching an expected incoming session starts it; nudges for
    // another session go to the incoming-offer path, and nudges for the
    // current session wake it.
    override fun onNudge(nudge: SignalNudge) {
        // Runs before any routing, so it happens even for nudges that are later ignored.
        if (nudge.fromDeviceId.isNotBlank()) forgetGoodbye(nudge.sessionId, nudge.fromDeviceId)
        val pending = incoming
        if (pending != null &&
            nudge.conversationId == pending.conversationId &&
            nudge.noteId == pending.noteId
        ) {
            // Cleared before starting so a second matching nudge cannot start the expected session
            // again.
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
        if (nudge.sessionId != _diagnostics.value.sessionId) {
            // Answers for another session are not meant for this device.
            if (nudge.messageType == "ANSWER") return
            onIncomingNudge(nudge)
            return
        }
        log("nudged by ${nudge.fromDeviceId.take(8)}")
        wake.trySend(Unit)
    }

    private fun onIncomingNudge(nudge: SignalNudge) {
        // A nudge with no note id, or an empty one, is never answered.
        val offeredNoteId = nudge.noteId?.takeIf { it.isNotEmpty() } ?: return
        // Only a device with the app in the foreground answers an offer.
        if (!foreground.isForeground()) return
        // A blank viewingNoteId means no note is in the editor, so any note's offer may be
        // answered.
        if (viewingNoteId.isNotBlank() && viewingNoteId != offeredNoteId) {
            log("not answering ${nudge.fromDeviceId.take(8)}'s offer: somebody is drawing another note")
            return
        }
        val alreadyAnswering =
            sessionNoteId == offeredNoteId &&
                (_diagnostics.value.peerAuthenticated ||
                job?.isActive == true && nudge.sessionId == _diagnostics.value.sessionId)
        val startingHere = (job?.isActive == true && startingNoteId == offeredNoteId) ||
            (incomingWithoutCanvasJob?.isActive == true &&
                incomingWithoutCanvasNoteId == offeredNoteId)
        if (alreadyAnswering || startingHere) return
        // A nudge for the session already shown in the diagnostics is never taken as a new offer.
        if (nudge.sessionId.isNotEmpty() && nudge.sessionId == _diagnostics.value.sessionId) return
        // One answer at a time: an answer still in progress keeps its note.
        if (incomingWithoutCanvasJob?.isActive == true) return
        incomingWithoutCanvasNoteId = offeredNoteId
        if (links.isEmpty()) warmUp(withSpare = true)
        incomingWithoutCanvasJob = sessionScope.launch {
            // Without a successful profile from either call nothing starts, and completion still
            // clears the answering note.
            val me = (identityRepository.cachedProfile() as? AppResult.Success)?.value
                ?: (identityRepository.profile() as? AppResult.Success)?.value
                ?: return@launch
            // Reusing live links avoids a new session; the earlier session job is cancelled only
            // after the switching window is set.
            if (_diagnostics.value.peerAuthenticated && links.isNotEmpty()) {
                // Answer on the links already up, treating their peers as offered.
                links.keys.forEach { offered.add(it) }
                switchingWindowId = nudge.sessionId
                job?.cancel()
                job = sessionScope.launch {
                    answerOffer(nudge, offeredNoteId, me)
                }
            } else {
                log(
                    "answering ${nudge.fromDeviceId.take(8)}'s offer before the canvas is up " +
                        "(ADR 052, 60s)",
                )
                start(
                    nudge.conversationId,
                    offeredNoteId,
                    nudge.sessionId,
                    me.deviceId,
                    me.userId,
                    relayOnly = false,
                )
                // Only an OFFER marks its sender as offered.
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
                // Only the task still recorded here clears the fields, so an older task finishing
                // late never wipes the note of a newer answer.
                if (incomingWithoutCanvasJob === task) {
                    incomingWithoutCanvasJob = null
                    incomingWithoutCanvasNoteId = ""
                }
            }
        }
    }

    /** Marks [noteId] as the note in the editor and re-announces the room if its session is up. */
    fun viewing(conversationId: String, noteId: String) {
        // Set before announceReturn, which compares it to the session note.
        viewingNoteId = noteId
        _inEditor.value = true
        announceReturn(noteId)
    }

    private fun announceReturn(noteId: String) {
        // Announcing happens only for the session's own note and only to authenticated links.
        if (noteId.isBlank() || noteId != sessionNoteId) return
        val active = current ?: return
        for (link in links.values.filter { it.authenticated }) {
            announceRoom(link, active.session, active.deviceId, active.userId)
        }
    }

    /** Leaves the room, keeping the work, when the app goes to the background on the session's note. */
    fun appLeftForeground() {
        // Only leaves when the session's note is in the editor and some peer is authenticated.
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
        viewingNoteId = ""
        _inEditor.value = false
        // Without an authenticated peer or a session note, links are left as they are and no
        // linger is armed.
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
        val invited = outstandingInvite.get()
        val now = System.currentTimeMillis()
        // Only a live invitation for this exact conversation and note keeps the connection.
        if (invited != null && invited.isLive(now) &&
            invited.conversationId == conversationId &&
            invited.noteId == noteId
        ) {
            log("keeping the invitation's connection for this note")
            return
        }
        // Opening the session's own note, or having no links or session note, changes nothing.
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
        // Leaving again while a linger runs keeps the first instant, so the window is not
        // extended: leaving at 0s and again at 20s with a 120s window still ends at 120s.
        if (leftAtMillis != 0L && lingerJob?.isActive == true) return // keep the original instant
        leftAtMillis = System.currentTimeMillis()
        // A relayed connection lingers for a shorter time.
        val window =
            if (selectedPathRelayed()) 30_000L
            else 120_000L
        log("keeping the connection for ${window / 1000}s")
        lingerJob = sessionScope.launch {
            while (isActive) {
                delay(1_000)
                // Going to the background ends the connection at the next tick, even before the
                // window lapses.
                if (!foreground.isForeground()) {
                    log("leaving the app ends the connection")
                    stop()
                    return@launch
                }
                // Checked once a second, so the stop lands up to about a second after the window:
                // a 30s window ends between 30s and 31s after leaving.
                if (System.currentTimeMillis() - leftAtMillis >= window) {
                    log("the connection's linger is over")
                    stop()
                    return@launch
                }
            }
        }
    }

}
