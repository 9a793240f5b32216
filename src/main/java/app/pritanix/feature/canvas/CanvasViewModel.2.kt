package app.pritanix.feature.canvas

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.drawing.StrokeSmoother
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.identity.Profile
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.live.PeerIdentity
import app.pritanix.domain.live.StrokeBatcher
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.NewNotePoster
import app.pritanix.domain.note.NoLiveNotes
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.outbox.OutboxRepository
import app.pritanix.domain.photo.PhotoRepository
import app.pritanix.domain.push.NoteUpdateBus
import app.pritanix.domain.social.SocialUpdateBus
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/** View model for the drawing canvas. */
class CanvasViewModel @Inject constructor(
    private val draftRepository: DrawingDraftRepository,
    private val identityRepository: IdentityRepository,
    private val photoRepository: PhotoRepository,
    private val noteRepository: NoteRepository,
    private val outbox: OutboxRepository,
    private val live: LiveCanvasSession,
    private val media: MediaRepository,
    private val stickers: StickerRepository,
    private val noteUpdates: NoteUpdateBus,
    private val conversations: ConversationRepository,
    private val socialUpdates: SocialUpdateBus,
    private val previews: DraftPreviewRepository,
    private val newNotes: NewNotePoster,
    private val liveNotes: LiveNotes = NoLiveNotes,
) : ViewModel() {

  private val _uiState = MutableStateFlow(CanvasUiState())
  val uiState: StateFlow<CanvasUiState> = _uiState.asStateFlow()

  /** Key of the draft currently being edited. */
  private var draftKey: String = DEFAULT_DRAFT_KEY

  /** Local author identity. */
  private var authorUserId: String = UNKNOWN_AUTHOR
  private var authorDeviceId: String = UNKNOWN_AUTHOR

  /** Peers connected to the live session. */
  private var livePeers: List<PeerIdentity> = emptyList()

  /** Normalized points of the stroke being drawn. */
  private var inProgress: List<NormalizedPoint> = emptyList()
  private var settledPoints: Int = Int.MAX_VALUE
  private var strokeStartedAt = 0L
  private var placementShare: Job? = null
  private var placementSharedAt = 0L

  /** Serializes the draft's writes. */
  private val draftWrites = Mutex()

  private val discardedPendingIds = mutableSetOf<String>()

  private var liveHold: Job? = null

  private var liveStart: Job? = null

  private var liveNote: Note? = null
  private var createdConversationForPost = false
  private var holdAnchor: NormalizedPoint? = null
  private var declinedRevisionId: String? = null
  private var updateObservation: Job? = null
  private var queueObservation: Job? = null
  private var handedOff = false
  /**
   * Property initializers declared below this block run after it, so code reached from these
   * collectors must not depend on those properties having their declared values yet.
   */
  init {
    // Follow the peer's strokes while the session is active.
    viewModelScope.launch {
      live.remoteStrokes.collect { remote ->
        _uiState.update { s ->
          if (s.liveStatus != LiveSessionStatus.ACTIVE) {
              // While the session is not ACTIVE the state is left as it is, so remote strokes that
              // arrive then are dropped rather than queued.
              return@update s
          }
          // Strokes the user undid in this thread stay hidden even if the peer sends them again.
          s.copy(remoteStrokes = remote.filterNot { it in s.undoneThread })
        }
      }
    }
    // Sharing stopped: drop the pending placement share.
    viewModelScope.launch {
      live.sharing.collect { sharing ->
          if (!sharing) {
              // Stopping sharing cancels any pending placement share and clears its timestamps and
              // raw placement, so the next share starts from zero instead of resuming a stale one.
              placementShare?.cancel()
              placementSharedAt = 0L
              strokeStartedAt = 0L
              rawPlacement = null
          }
      }
    }
    viewModelScope.launch { socialUpdates.updates.collect { filterSubject(it) } }
    viewModelScope.launch {
      live.commits.collect { commit -> applyCommit(commit) }
    }
    // A newly connected live peer rescopes the live page.
    viewModelScope.launch {
      live.connectedPeers.collect { peers ->
        if (peers != livePeers) {
          // True only on the change from no LIVE-source peer to at least one. Further LIVE peers
          // joining do not rescope again.
          val rescope =
              peers.any { it.source == ConnectionSource.LIVE } &&
                  livePeers.none { it.source == ConnectionSource.LIVE }
          // Updated before the recompute so it sees the new peer list. It is also updated when the
          // session is not ACTIVE, so a later transition check compares against current peers.
          livePeers = peers
          if (rescope && _uiState.value.liveStatus == LiveSessionStatus.ACTIVE) {
              recomputeLivePage("")
          }
        }
      }
    }
  }

  private var drawnWith: List<BrushConfig> = emptyList()

  private val batcher = StrokeBatcher()
  private var liveStrokeId: String = ""

  /** Tool and width of the active gesture. */
  private var gestureTool: Tool = Tool.BRUSH
  private var gestureWidth: Float = 0.012f

  /** The last erased point. */
  private var lastErasePoint: NormalizedPoint? = null

  private val uncovered = mutableSetOf<String>()

  private val stickerBitmaps: MutableMap<String, Bitmap> = mutableMapOf()

  private var rawPlacement: Sticker? = null

  private var joinedLiveNoteId: String? = null
  private var drewSinceResumed = false
  private var eraseHold: Job? = null
  private var filling = false
  private var offPage = false
  private var peerUserId: String? = null
  private var postedLiveNote = false
  private var sharedPoints = 0
  private var smoother: StrokeSmoother? = null
  private var userChoseInk = false

  /** The cached local profile, or null when there is none. */
  private suspend fun cachedIdentity(): Profile? {
    val result = identityRepository.cachedProfile()
        // Any non-success result, error or otherwise, yields null, the same as having no profile.
        return (result as? AppResult.Success<Profile>)?.value
  }

  private suspend fun identity(): Profile? {
    val result = identityRepository.cachedProfile()
        return (result as? AppResult.Success<Profile>)?.value
  }

  private companion object {
    const val DEFAULT_DRAFT_KEY = "scratch"
    const val UNKNOWN_AUTHOR = "unknown"
    const val HTTP_CONFLICT = 409
    const val HTTP_NOT_FOUND = 404
    /**
     * The live note hold is renewed every 30 seconds.
     */
    const val LIVE_NOTE_HOLD_RENEW_MILLIS = 30000L
    const val LIVE_NOTE_SETTLE_MILLIS = 800L
    const val OPAQUE_THRESHOLD = 10
    /**
     * Placement shares are spaced 50 ms apart.
     */
    const val PLACEMENT_SHARE_MILLIS = 50L
    /**
     * Equal to 1/1280, so a width of 1280 pixels scales to 1.0.
     */
    const val TEXT_WIDTH_PER_PIXEL = 0.00078125f
  }
}
