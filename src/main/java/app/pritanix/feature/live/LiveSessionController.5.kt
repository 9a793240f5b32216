package app.pritanix.feature.live

import app.pritanix.domain.live.LiveInviteAnswerListener
import app.pritanix.domain.live.LiveSession
import app.pritanix.domain.live.SignalNudgeListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class LiveSessionController : SignalNudgeListener, LiveInviteAnswerListener {

  /** An invite this device is honoring: id, absolute expiry, and the note it is scoped to. */
  private class OutstandingInvite(
    val inviteId: String,
    val expiresAtMillis: Long,
    val conversationId: String,
    val noteId: String,
  ) {
    /**
     * An expiry equal to now counts as expired.
     */
    fun isLive(now: Long): Boolean = expiresAtMillis > now
  }

  internal val _diagnostics = MutableStateFlow(LiveDiagnostics())
  internal val links = ConcurrentHashMap<String, PeerLink>()
  internal val offered: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
  internal val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  internal var current: Current? = null
  private var job: Job? = null

  /** While live and scoped to the same note, ensure() treats the session as already alive. */
  private val outstandingInvite = AtomicReference<OutstandingInvite?>()

  /** The note an incoming invite is currently expected for. */
  private var incoming: IncomingExpectation? = null

  /** The note being started by an incoming offer that carried no canvas. */
  private var incomingWithoutCanvasJob: Job? = null
  @Volatile
  private var incomingWithoutCanvasNoteId: String? = null

  /** The note whose session is currently being started. */
  @Volatile
  private var startingNoteId: String? = null
  private var ensureJob: Job? = null

  private var lingerJob: Job? = null
  @Volatile
  private var leftAtMillis = 0L

  /** What the app most recently asked for; a new request resets [retriesLeft]. */
  @Volatile
  private var lastEnsure: EnsureRequest? = null
  @Volatile
  internal var retriesLeft = 0

  /** The note whose session this device is currently in. */
  @Volatile
  private var sessionNoteId: String? = null

  @Volatile
  internal var switchingWindowId: String? = null

  fun ensure(
    conversationId: String,
    noteId: String,
    creatorUserId: String,
    localDeviceId: String,
    localUserId: String,
  ) {
    val request = EnsureRequest(conversationId, noteId, creatorUserId, localDeviceId, localUserId)
    // A repeat of the same request keeps the remaining retry count; any different request resets
    // it to 6.
    if (lastEnsure != request) {
      lastEnsure = request
      retriesLeft = 6
    }
    val diagnostics = _diagnostics.value
    val invited = outstandingInvite.get()?.let {
      it.isLive(System.currentTimeMillis()) && it.conversationId == conversationId && it.noteId == noteId
    } == true
    val liveForThisNote = sessionNoteId == noteId
    val startingForThisNote =
      (job?.isActive == true && startingNoteId == noteId) ||
        (incomingWithoutCanvasJob?.isActive == true && incomingWithoutCanvasNoteId == noteId)
    val session: LiveSession? = current?.session
    // Without a session, expiresAt is 0 and the window counts as closed.
    val expiresAt = session?.expiresAt ?: 0L
    val windowOpen = expiresAt > System.currentTimeMillis()
    // Alive when this note's session is authenticated (or still connecting inside its window),
    // or when an invite or a start for this note is already under way.
    val alive =
      ((diagnostics.peerAuthenticated || (job?.isActive == true && windowOpen)) && liveForThisNote) ||
        invited || startingForThisNote
    // Being invited or already starting also returns here, but the linger is cancelled only when
    // this note's peer is authenticated.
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
    // An invite is expected for this exact note, so no new start is made.
    if (expected != null && expected.conversationId == conversationId && expected.noteId == noteId) return
    if (ensureJob?.isActive == true) return
    if (links.isEmpty()) {
      warmUp(true)
    }
    // The launched body clears ensureJob as soon as it starts running, so the guard above only
    // blocks repeats until then, not while start() runs.
    ensureJob = sessionScope.launch {
      ensureJob = null
      // While peers are authenticated, they are marked as offered and the running session job is
      // cancelled before the new note's start is launched.
      if (_diagnostics.value.peerAuthenticated && !links.isEmpty()) {
        // Switching notes while connected: mark the current peers as offered and relaunch.
        links.keys.forEach { offered.add(it) }
        switchingWindowId = "switching"
        job?.cancel()
        job = sessionScope.launch {
          start(conversationId, noteId, null, localDeviceId, localUserId, false)
        }
        return@launch
      }
      start(conversationId, noteId, null, localDeviceId, localUserId, false)
    }
  }

  /**
   * Sends to every authenticated link and returns true if at least one accepted the bytes.
   * framesSent grows by one per call, not per link.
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
}
