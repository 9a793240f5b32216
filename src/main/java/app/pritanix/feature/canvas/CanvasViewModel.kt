package app.pritanix.feature.canvas

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.R as NibiR
import app.pritanix.core.drawing.TextPainter
import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.drawing.Brushes
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.StrokeSmoother
import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.drawing.id
import app.pritanix.domain.drawing.marksOf
import app.pritanix.domain.drawing.stickers
import app.pritanix.domain.drawing.touches
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.error.valueOrNull
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.identity.Profile
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.live.LiveCommit
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.domain.live.PeerIdentity
import app.pritanix.domain.live.StrokeBatcher
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.NewNotePoster
import app.pritanix.domain.note.NoLiveNotes
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteContent
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.note.rebasedOn
import app.pritanix.domain.outbox.OutboxRepository
import app.pritanix.domain.outbox.PendingRevision
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.CanvasPhoto
import app.pritanix.domain.photo.PhotoCrop
import app.pritanix.domain.photo.PhotoRepository
import app.pritanix.domain.push.NoteUpdateBus
import app.pritanix.domain.social.SocialUpdateBus
import java.util.UUID
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** View model for the drawing canvas. */
@HiltViewModel
class CanvasViewModel @Inject constructor(
    internal val draftRepository: DrawingDraftRepository,
    private val identityRepository: IdentityRepository,
    private val photoRepository: PhotoRepository,
    internal val noteRepository: NoteRepository,
    internal val outbox: OutboxRepository,
    internal val live: LiveCanvasSession,
    private val media: MediaRepository,
    private val stickers: StickerRepository,
    internal val noteUpdates: NoteUpdateBus,
    private val conversations: ConversationRepository,
    private val socialUpdates: SocialUpdateBus,
    internal val previews: DraftPreviewRepository,
    private val newNotes: NewNotePoster,
    private val liveNotes: LiveNotes = NoLiveNotes,
) : ViewModel() {

    internal val _uiState = MutableStateFlow(CanvasUiState())
    val uiState: StateFlow<CanvasUiState> = _uiState.asStateFlow()

    /** Key of the draft currently being edited. */
    internal var draftKey: String = DEFAULT_DRAFT_KEY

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
    internal var placementSharedAt = 0L

    /** Serializes the draft's writes. */
    internal val draftWrites = Mutex()

    internal val discardedPendingIds = mutableSetOf<String>()

    private var liveHold: Job? = null

    private var liveStart: Job? = null

    private var liveNote: Note? = null
    internal var createdConversationForPost = false
    private var holdAnchor: NormalizedPoint? = null
    internal var declinedRevisionId: String? = null
    private var updateObservation: Job? = null
    private var queueObservation: Job? = null
    internal var handedOff = false
    /**
     * Property initializers declared below this block run after it, so code reached from these
     * collectors must not depend on those properties having their declared values yet.
     */
    init {
        // Follow the peer's strokes.
        viewModelScope.launch {
            live.remoteStrokes.collect { remote -> _uiState.update { s -> s.copy(remote = remote) } }
        }
        // Sharing stopped: drop the pending placement share.
        viewModelScope.launch {
            live.sharing.collect { sharing ->
                _uiState.update { it.copy(sharing = sharing) }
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
        // A membership change may leave the conversation gone or rename a participant.
        viewModelScope.launch { socialUpdates.updates.collect { refreshParticipants() } }
        viewModelScope.launch {
            live.commits.collect { commit -> onCommittedElsewhere(commit) }
        }
        // A newly connected live peer joins the participants.
        viewModelScope.launch {
            live.connectedPeers.collect { peers ->
                if (peers != livePeers) {
                    livePeers = peers
                    refreshParticipants()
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

    internal val stickerBitmaps: MutableMap<String, Bitmap?> = mutableMapOf()

    private var rawPlacement: Sticker? = null

    private var joinedLiveNoteId: String? = null
    private var drewSinceResumed = false
    private var eraseHold: Job? = null
    private var filling = false
    private var offPage = false
    private var peerUserId: String? = null
    internal var postedLiveNote = false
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


    /** Re-reads the profile and takes its user and device ids. */
    private fun refreshIdentity() {
        viewModelScope.launch {
            // A failed profile read leaves the ids unchanged.
            val refreshed = (identityRepository.profile() as? AppResult.Success)?.value
            if (refreshed != null) {
                authorUserId = refreshed.userId
                authorDeviceId = refreshed.deviceId
            }
        }
    }

    /** Sets the stroke being drawn and shows it, with at most [settledPoints] of its points settled. */
    private fun setInProgress(value: List<NormalizedPoint>) {
        inProgress = value
        _uiState.update {
            it.copy(
                inProgress = value,
                inProgressSettled = minOf(settledPoints, value.size),
            )
        }
    }

    /**
     * Another participant committed their marks: seal them in the draft and show who posted them,
     * looking the name up among the conversation's members when the participant list has none.
     */
    suspend fun onCommittedElsewhere(commit: LiveCommit) {
        val state = _uiState.value
        // The note's conversation id wins over the one passed to load.
        val conversationId = state.note?.conversationId ?: state.conversationId

        val entry = state.participants.firstOrNull { it.userId == commit.author.userId }
        // The member lookup runs only when the participant list has no entry and a conversation id
        // is known; otherwise a null name goes to nameOrSomeone.
        val by = entry?.displayName ?: conversationId?.let { memberNames(it)[commit.author.userId] }
        _uiState.update {
            it.copy(
                draft = it.draft.seal(commit.markIds),
                postedBy = nameOrSomeone(by),
            )
        }
        // Persisting after the update saves the sealed marks.
        persist()
    }

    /** Clears the posted-by notice once it has been shown. */
    fun postedByShown() {
        _uiState.update { it.copy(postedBy = null) }
    }

    /** Sends the draft's pending stickers and strokes to the live session again. */
    fun resendPendingWork() {
        val draft = _uiState.value.draft
        if (draft.pending.isEmpty() && draft.pendingStickers.isEmpty()) return

        // Stickers go out before strokes.
        for (sticker in draft.pendingStickers) {
            live.sticker(sticker)
        }
        for (stroke in draft.pending) {
            // Each pending stroke is resent whole: one Begin carrying all its points, then End at
            // once.
            live.broadcast(
                LiveStrokeOperation.Begin(
                    stroke.strokeId, stroke.tool, stroke.colorArgb, stroke.width, stroke.points,
                ),
            )
            live.broadcast(LiveStrokeOperation.End(stroke.strokeId))
        }
    }

    /**
     * Open the canvas for [draftKey], or "scratch" when it is blank: restore its saved drawing,
     * join the live session for [conversationId] and start the live note.
     */
    fun load(draftKey: String, conversationId: String? = null, peerUserId: String? = null) {
        // Whitespace-only keys count as blank too, and dismiss gets the normalized key.
        this.draftKey = draftKey.ifBlank { DEFAULT_DRAFT_KEY }
        this.peerUserId = peerUserId
        newNotes.dismiss(this.draftKey)
        _uiState.update {
            it.copy(
                conversationId = conversationId,
                peerUserId = peerUserId,
            )
        }
        refreshIdentity()
        refreshIdentity()
        viewModelScope.launch {
            val restored = draftRepository.load(this@CanvasViewModel.draftKey)
            // The restored draft's background and sticker paths are cleared here, and
            // resolveBackgroundPath and resolveStickerPaths run later in this same coroutine.
            val draft = (restored as? AppResult.Success)?.value
            _uiState.update {
                it.copy(
                    draft = draft ?: it.draft,
                    backgroundPath = null,
                    stickerPaths = emptyMap(),
                    loaded = true,
                )
            }
            // Cache first, then the network.
            val identity = cachedIdentity() ?: identityRepository.profile().valueOrNull()
            // With no identity, any ids already set by refreshIdentity stay and go to activate,
            // possibly null.
            identity?.let {
                authorUserId = it.userId
                authorDeviceId = it.deviceId
            }
            live.activate(
                conversationId = conversationId ?: "",
                noteId = "",
                creatorUserId = "",
                localUserId = authorUserId,
                localDeviceId = authorDeviceId,
            )
            resolveBackgroundPath()
            resolveStickerPaths()
            refreshParticipants()
            startLiveNote()
        }
    }

    /** The conversation can end while the canvas is still on this screen. */
    fun steppingOut() {
        live.steppingOut()
    }


    private fun startLiveNote() {
        if (liveNotes === NoLiveNotes) return
        val state = _uiState.value
        val chatId = state.conversationId
        if (chatId == null) return
        // Only a new canvas starts a live note, never an existing note or a peer conversation.
        if (state.note != null || state.peerUserId != null) return
        if (!state.loaded) return
        if (state.draft.background is CanvasBackground.Blank) return
        if (liveNote != null || handedOff) return
        liveStart?.cancel()
        liveStart =
            viewModelScope.launch {
                // Waits 800 ms before starting. Each call cancels the pending start, so quick
                // background changes start only one note.
                delay(800)
                // The author is still "unknown" until it is known, and no note is started for
                // it.
                if (authorUserId == UNKNOWN_AUTHOR) return@launch
                val background = _uiState.value.draft.background
                val backgroundId =
                    if (background is CanvasBackground.Photo) {
                        // A photo background must be uploaded first. If the upload gives null,
                        // no note is started.
                        uploadBackground(background.photo) ?: return@launch
                    } else {
                        null
                    }
                val success =
                    liveNotes.start(
                        chatId,
                        backgroundId,
                        backgroundColor = (background as? CanvasBackground.Colour)?.argb,
                    ) as? AppResult.Success
                val note = success?.value ?: return@launch
                if (handedOff || _uiState.value.draft.background != background) {
                    // Handed off, or the background changed while starting: let this
                    // note go and, unless handed off, start over.
                    liveNotes.release(note.noteId)
                    if (!handedOff) startLiveNote()
                    return@launch
                }
                liveNote = note
                live.activate(
                    conversationId = chatId,
                    noteId = note.noteId,
                    creatorUserId = note.creatorUserId,
                    localUserId = authorUserId,
                    localDeviceId = authorDeviceId,
                )
                refreshParticipants()
                keepHolding(note.noteId)
            }
    }

    private fun restartLiveNote() {
        val held = liveNote
        if (held == null) {
            startLiveNote()
            return
        }
        // Cleared before startLiveNote so its liveNote guard lets the new start through.
        liveNote = null
        liveHold?.cancel()
        liveNotes.release(held.noteId)
        val chatId = _uiState.value.conversationId
        live.activate(
            conversationId = chatId ?: "",
            noteId = "",
            creatorUserId = "",
            localUserId = authorUserId,
            localDeviceId = authorDeviceId,
        )
        startLiveNote()
    }

    /**
     * Whether the live note's paper is shared with participants. When it is,
     * the user is told the paper stays.
     */
    private fun paperIsShared(): Boolean {
        // Besides the result, this sets the "paper stays" message as a side effect whenever it
        // returns true.
        if (liveNote == null) return false
        if (_uiState.value.participants.isEmpty()) return false
        _uiState.update {
            it.copy(
                photoError =
                    UiText.Res(app.pritanix.core.R.string.canvas_paper_stays),
            )
        }
        return true
    }

    /**
     * Keep the note alive while the canvas stays open.
     *
     * Holds the note every [LIVE_NOTE_HOLD_RENEW_MILLIS] until the server answers
     * 404, then looks the note up: when it is gone or has ended, the live
     * note is treated as ended.
     */
    private fun keepHolding(noteId: String) {
        liveHold?.cancel()
        liveHold =
            viewModelScope.launch {
                // A child of liveHold, so cancelling liveHold also stops this watcher.
                launch { watchLiveNote(noteId) }
                // The first hold comes one interval after starting, 30 s at the current value.
                delay(LIVE_NOTE_HOLD_RENEW_MILLIS)
                // Only a 404 ends the loop. Any other failure keeps holding on the next
                // interval.
                while (true) {
                    val held = liveNotes.hold(noteId)
                    val error = (held as? AppResult.Failure)?.error
                    if ((error as? DomainError.Service)?.status == HTTP_NOT_FOUND) break
                    delay(LIVE_NOTE_HOLD_RENEW_MILLIS)
                }
                // A failed lookup also gives null here and counts as ended.
                val now = (noteRepository.note(noteId) as? AppResult.Success)?.value
                if (now == null || now.live?.ended == true) liveNoteEnded(noteId)
            }
    }

    /**
     * Called when a live note has ended: either the one joined here, or the
     * one this canvas started.
     */
    internal fun liveNoteEnded(noteId: String) {
        // A joined note ending only marks the canvas as posted. Any note held here is left
        // alone.
        if (joinedLiveNoteId == noteId) {
            joinedLiveNoteId = null
            _uiState.update {
                it.copy(postGeneration = it.postGeneration + 1)
            }
            return
        }
        // Ends of notes this canvas no longer holds are ignored.
        if (liveNote?.noteId != noteId) return
        liveNote = null
        // This may run inside liveHold itself. The steps below do not suspend, so they still
        // complete after the cancel.
        liveHold?.cancel()
        _uiState.update {
            it.copy(
                draft = it.draft.copy(liveSessionId = null, roomId = null),
            )
        }
        live.activate(
            conversationId = _uiState.value.conversationId ?: "",
            noteId = "",
            creatorUserId = "",
            localUserId = authorUserId,
            localDeviceId = authorDeviceId,
        )
    }

    /**
     * Persist the draft, render its preview in the background, and call
     * [onSaved].
     */
    fun saveProgress(onSaved: () -> Unit) {
        // Drop the unposted live note's content from the draft before it is saved.
        val invisibleLiveNote = liveNote != null && !postedLiveNote
        if (invisibleLiveNote) {
            _uiState.update {
                it.copy(draft = it.draft.copy(liveSessionId = null, roomId = null))
            }
        }
        // State and key are read before persist, so the preview renders the draft as it was
        // saved.
        val state = _uiState.value
        val key = draftKey
        persist()
        // NonCancellable takes the render out of viewModelScope's cancellation, so it still
        // finishes if the screen closes after onSaved.
        viewModelScope.launch(NonCancellable) {
            previews.renderDraft(
                key,
                state.draft.aspectRatio,
                localMarks(state),
                state.backgroundPath,
                (state.draft.background as? CanvasBackground.Colour)?.argb,
            )
        }
        // Called without waiting for the preview render.
        onSaved()
    }



    /** Discards the local draft and its preview for this paper, then calls [onDeleted]. */
    fun deleteProgress(onDeleted: () -> Unit) {
        // Captured before discarding, so the draft as it was and the cleared draft can both be
        // passed on.
        val before = _uiState.value.draft
        discardDraft()
        sharePendingChange(before, _uiState.value.draft)
        val key = draftKey
        // NonCancellable detaches this job from viewModelScope, so clearing the preview still
        // finishes if the scope is cancelled once onDeleted leaves the screen.
        viewModelScope.launch(NonCancellable) { previews.clearDraft(key) }
        onDeleted()
    }

    /** Every mark known locally (committed, settled, queued and pending), each id only once. */
    internal fun localMarks(state: CanvasUiState): List<Mark> =
            (marksOf(
                state.draft.committed,
                state.draft.committedStickers,
                state.draft.committedOrder,
            ) +
                    state.settled.flatMap { marksOf(it.strokes, it.stickers, it.order) } +
                    state.queued.flatMap { marksOf(it.strokes, it.stickers, it.order) } +
                    marksOf(state.draft.pending, state.draft.pendingStickers, state.draft.pendingOrder))
                    .distinctBy { it.id }

    /**
     * Clears the drawing from the screen state and deletes the stored draft for this paper.
     */
    fun discardDraft() {
        // Read now, so the later clear uses the key current at the time of the call.
        val key = draftKey
        // A note's background is kept, and any other background resets to Blank. The message and
        // any restored state are dropped with the drawing.
        _uiState.update { state ->
            state.copy(
                draft =
                    state.draft.copy(
                        committed = emptyList(),
                        committedStickers = emptyList(),
                        committedOrder = emptyList(),
                        pending = emptyList(),
                        pendingStickers = emptyList(),
                        editOrder = emptyList(),
                        background =
                            if (state.note == null) CanvasBackground.Blank else state.draft.background,
                    ),
                photoError = null,
            )
        }
        // Clearing under draftWrites orders it with other writes that hold the same lock, so they
        // don't interleave.
        viewModelScope.launch { draftWrites.withLock { draftRepository.clear(key) } }
    }

    /**
     * Imports a photo to be cropped as the paper's background, unless the paper is shared or
     * belongs to a note.
     */
    fun choosePhoto(sourceRef: String) {
        // A shared paper ignores the request without showing a message.
        if (paperIsShared()) {
            return
        }
        if (_uiState.value.note != null) {
            // A note's background is fixed, so it cannot be replaced.
            _uiState.update {
                it.copy(
                    photoError =
                        UiText.Res(app.pritanix.core.R.string.canvas_background_fixed)
                )
            }
            return
        }
        viewModelScope.launch {
            // Both result branches reset importingPhoto to false.
            _uiState.update { it.copy(importingPhoto = true, photoError = null) }

            // The import runs without holding the draft lock.
            when (val imported = photoRepository.import(sourceRef)) {
                is AppResult.Success -> {
                    // The imported photo's file path, or null if it could not be resolved.
                    val path =
                        (photoRepository.path(imported.value.photoId) as? AppResult.Success)?.value
                    _uiState.update {
                        it.copy(
                            importingPhoto = false,
                            cropping = PhotoToCrop(imported.value, path),
                        )
                    }
                }

                is AppResult.Failure -> {
                    _uiState.update {
                        it.copy(
                            importingPhoto = false,
                            photoError =
                                UiText.Res(app.pritanix.core.R.string.canvas_photo_open_failed)
                        )
                    }
                }
            }
        }
    }


    fun confirmCrop(crop: PhotoCrop) {
        val pending = _uiState.value.cropping ?: return
        // A second confirm while the first is still importing is ignored, so the crop is saved once.
        if (_uiState.value.importingPhoto) return
        viewModelScope.launch {
            _uiState.update { it.copy(importingPhoto = true, photoError = null) }
            val saved = photoRepository.crop(pending.photo, crop)
            if (saved !is AppResult.Success) {
                _uiState.update {
                    it.copy(
                            importingPhoto = false,
                            photoError = UiText.Res(R.string.canvas_photo_cut_failed),
                    )
                }
                return@launch
            }
            val updated =
                    _uiState.value.draft.withBackground(CanvasBackground.Photo(saved.value))
            // withBackground returns null when the draft will not take the photo background.
            if (updated == null) {
                _uiState.update {
                    it.copy(
                            importingPhoto = false,
                            cropping = null,
                            photoError = UiText.Res(R.string.canvas_clear_before_photo),
                    )
                }
                // The draft refused the photo, so the cut copy is dropped.
                photoRepository.delete(saved.value.photoId)
                return@launch
            }
            _uiState.update {
                it.copy(
                        draft = updated,
                        importingPhoto = false,
                        cropping = null,
                )
            }
            // Runs only once the draft holds the photo, so the saved draft and the live note both carry
            // the new background.
            persist()
            resolveBackgroundPath()
            resolveStickerPaths()
            restartLiveNote()
        }
    }

    fun cancelCrop() {
        val pending = _uiState.value.cropping ?: return
        // State is cleared before the delete starts, so the cropper closes without waiting on storage.
        _uiState.update { it.copy(cropping = null, photoError = null) }
        viewModelScope.launch { photoRepository.delete(pending.photo.photoId) }
    }

    fun choosePaper(argb: Int) {
        if (_uiState.value.note != null) return
        // Picking the current paper again skips the save and the live-note restart.
        if (_uiState.value.draft.background == CanvasBackground.Colour(argb)) return
        if (paperIsShared()) return
        val updated = _uiState.value.draft.withBackground(CanvasBackground.Colour(argb)) ?: return
        _uiState.update {
            it.copy(
                    draft = updated,
                    // Keep a pen the user picked; otherwise use the ink that suits the new paper.
                    colorArgb = if (userChoseInk) it.colorArgb else inkFor(paperLuminance(argb)),
            )
        }
        persist()
        restartLiveNote()
    }

    fun chooseSticker(sourceRef: String) {
        // Only one sticker is placed at a time.
        if (_uiState.value.activeSticker != null) return
        _uiState.update { it.copy(importingPhoto = true, photoError = null) }
        viewModelScope.launch {
            val imported = stickers.import(sourceRef)
            if (imported !is AppResult.Success) {
                _uiState.update {
                    it.copy(
                            importingPhoto = false,
                            photoError = UiText.Res(R.string.canvas_image_failed),
                    )
                }
                return@launch
            }
            val sticker = imported.value
            // A failed path lookup does not undo the import; the sticker is placed and stickerPaths is
            // left unchanged.
            val path = (stickers.path(sticker.imageId) as? AppResult.Success)?.value
            _uiState.update {
                val ratio = it.draft.aspectRatio.ratio
                val placed =
                        Sticker(
                                stickerId = UUID.randomUUID().toString(),
                                authorUserId = authorUserId,
                                authorDeviceId = authorDeviceId,
                                imageId = sticker.imageId,
                                center = stickerCentre(it.imageSpot, sticker.aspectRatio, ratio),
                                width = 0.4f,
                                aspectRatio = sticker.aspectRatio,
                                // Only a visible frame carries over to the sticker.
                                frame = it.imageFrame?.takeIf { frame -> frame.isVisible },
                        )
                it.copy(
                        importingPhoto = false,
                        activeSticker = placed,
                        imageFrame = it.imageFrame,
                        imageSpot = null,
                        stickerPaths = if (path == null) it.stickerPaths else it.stickerPaths + (sticker.imageId to path),
                )
            }
            // Called after the state update, so the newly placed sticker is the one shared.
            sharePlacement()
        }
    }

    fun moveSticker(dx: Float, dy: Float) {
        place { movedBy(dx, dy) }
    }

    fun transformSticker(scale: Float, rotation: Float) {
        place { transformed(scale, rotation) }
    }


    /** Applies a change to the held sticker, snaps it and shares the new placement. */
    private inline fun place(change: Sticker.() -> Sticker) {
        val active = _uiState.value.activeSticker ?: return
        // The unsnapped position and rotation carry over between moves of the same sticker, so
        // small drags add up instead of being pulled back to the last snap each time. A different
        // sticker starts fresh.
        val previous = rawPlacement?.takeIf { it.stickerId == active.stickerId }
        val raw = (if (previous != null) {
            // The width is not carried over; it always comes from the held sticker.
            active.copy(center = previous.center, rotationDegrees = previous.rotationDegrees)
        } else {
            active
        }).change()
        rawPlacement = raw
        _uiState.update {
            val current = it.activeSticker
            // The state may have changed since the read above, so the snap is applied only if the
            // same sticker is still held.
            if (current != null && current.stickerId == raw.stickerId) {
                // Position and rotation snap; the width stays as moved.
                val snapped = StickerSnap.snapped(raw)
                it.copy(
                    activeSticker = current.copy(
                        center = snapped.center,
                        width = raw.width,
                        rotationDegrees = snapped.rotationDegrees,
                    ),
                )
            } else {
                it
            }
        }
        sharePlacement()
    }

    /**
     * Puts the held sticker into the drawing.
     *
     * A sticker already pending in the draft is replaced, any other one is added.
     */
    fun applySticker() {
        val sticker = _uiState.value.activeSticker ?: return
        // The settled sticker is shared below, so a pending placement share is dropped.
        placementShare?.cancel()
        _uiState.update {
            // This is checked inside the update, so it sees the current draft.
            val returning = it.draft.pendingStickers.any { pending -> pending.stickerId == sticker.stickerId }
            it.copy(
                draft = if (returning) it.draft.change(sticker) else it.draft.add(sticker),
                activeSticker = null,
                writing = null,
                typing = false,
                choosingImageSpot = it.imageTool,
                editing = null,
            )
        }
        // The draft is saved before the settled sticker is shared.
        persist()
        live.sticker(sticker)
    }

    /** Drops the held sticker without applying it. A new sticker is withdrawn and its image deleted. */
    fun cancelSticker() {
        // The state is captured first because the update below clears editing, and the original is
        // still needed afterwards.
        val state = _uiState.value
        val sticker = state.activeSticker ?: return
        placementShare?.cancel()
        _uiState.update {
            it.copy(
                activeSticker = null,
                writing = null,
                typing = false,
                choosingImageSpot = it.imageTool,
                editing = null,
            )
        }

        val original = state.editing
        if (original != null) {
            // An edit put down: share the sticker as it was before.
            live.sticker(original)
        } else {
            live.withdrawSticker(sticker.stickerId)
            // Only a new sticker's image is deleted. An edited sticker falls back to its original,
            // which still uses the image.
            if (sticker.hasImage) viewModelScope.launch { stickers.delete(sticker.imageId) }
        }
    }

    /** Picks a placed sticker up again, to move or rewrite it. Ignored while placing a sticker or posting. */
    fun editSticker(stickerId: String) {
        val state = _uiState.value
        if (state.placingSticker || state.posting) return

        val sticker = state.editableStickers.firstOrNull { it.stickerId == stickerId } ?: return
        _uiState.update {
            val text = sticker.text
            // The background is written opaque; its alpha becomes a separate opacity.
            val writing = if (text != null) {
                TextWriting(
                    sticker.stickerId,
                    text.text,
                    text.font,
                    text.textArgb,
                    text.backgroundArgb?.let { argb -> argb or 0xff000000.toInt() },
                    text.backgroundArgb?.let { argb -> (argb ushr 24 and 0xff) / 255f } ?: 1f,
                )
            } else {
                null
            }
            it.copy(
                activeSticker = sticker,
                writing = writing,
                typing = false,
                choosingTextSpot = false,
                choosingImageSpot = false,
                imageFrame = sticker.frame,
                editing = sticker,
            )
        }
    }

    /** Shares the held sticker's placement, at most once every 50 ms. */
    private fun sharePlacement() {
        placementShare?.cancel()
        // Wait until 50 ms after the last share. Shared at 1000 and now 1020 gives 30. A negative
        // wait makes delay return at once.
        val wait = placementSharedAt + PLACEMENT_SHARE_MILLIS - System.currentTimeMillis()
        // Each call cancels the one before, so only the newest request runs. The sticker is read
        // when the job runs, so the latest placement goes out.
        placementShare = viewModelScope.launch {
            delay(wait)
            placementSharedAt = System.currentTimeMillis()
            _uiState.value.activeSticker?.let { live.sticker(it) }
        }
    }

    /** Picks up the text tool, unless a sticker is being placed or a post is underway. */
    fun startWriting() {
        // Taking the text tool puts the image tool down first.
        putDownImage()
        // The image tool is put down even when this returns early.
        if (_uiState.value.placingSticker || _uiState.value.posting) return
        _uiState.update { it.copy(choosingTextSpot = true, textTool = true) }
    }

    /**
     * Picks up the image tool, unless a sticker is being placed or a post is underway.
     * Words being written are put down first.
     */
    fun startImage() {
        if (_uiState.value.textTool) putDownWrite()
        if (_uiState.value.placingSticker || _uiState.value.posting) return
        _uiState.update { it.copy(choosingImageSpot = true, imageTool = true, imageSpot = null) }
    }

    /** Forgets the spot picked for an image; the tool stays armed while it is on. */
    fun cancelImage() {
        _uiState.update { it.copy(choosingImageSpot = it.imageTool, imageSpot = null) }
    }

    /** Whether the tap asks the host to open the image picker. */
    fun imageTap(point: NormalizedPoint): Boolean = toolTap(point) == ToolTap.PICK_IMAGE

    /**
     * What a tap on the open canvas asks for, already deciding any sticker in the hand.
     *
     *  - A tap on the held sticker, its frame included, does nothing.
     *  - While typing, any tap finishes the writing.
     *  - A tap on a placed sticker of the current tool picks it up to edit, after whatever is
     *    in hand is put down.
     *  - A tap that put something down does nothing else.
     *  - With the image tool, the tap picks the spot and asks for the image picker; otherwise
     *    it goes to [placementTap].
     */
    fun toolTap(point: NormalizedPoint): ToolTap {
        val state = _uiState.value
        // While posting or importing a photo, taps are ignored.
        if (state.posting || state.importingPhoto) return ToolTap.NOTHING

        val ratio = state.draft.aspectRatio
        val active = state.activeSticker
        if (active != null && active.covers(point, ratio, margin = frameMargin(active))) {
            return ToolTap.NOTHING
        }

        if (state.typing) {
            finishWriting()
            return ToolTap.NOTHING
        }

        // The topmost sticker under the tap that fits the tool: images for the image tool, words otherwise.
        val pick = state.editableStickers.lastOrNull { sticker ->
            sticker.stickerId != active?.stickerId &&
                (if (state.imageTool) sticker.hasImage else sticker.text != null) &&
                sticker.covers(point, ratio, margin = frameMargin(sticker))
        }

        // This is read before putting down, because putting down clears the sticker and the words.
        val busyHand = active != null || state.writing != null
        if (busyHand) putDownInHand()

        if (pick != null) {
            editSticker(pick.stickerId)
            return ToolTap.NOTHING
        }

        // The tap only put down what was in hand.
        if (busyHand) return ToolTap.NOTHING

        if (state.imageTool) {
            _uiState.update { it.copy(choosingImageSpot = false, imageSpot = point) }
            return ToolTap.PICK_IMAGE
        }

        placementTap(point)
        return ToolTap.NOTHING
    }

    /** A visible frame reaches past the sticker's border, so taps on it count as on the sticker. */
    private fun frameMargin(sticker: Sticker): Float {
        val shown = sticker.frame ?: return 0f
        if (!shown.isVisible) return 0f
        // The frame width is a fraction of the sticker's shorter side. A width of 0.4 at aspect
        // ratio 2 gives a height of 0.2, so a frame width of 0.1 reaches 0.02 past the border.
        val image = minOf(sticker.width, sticker.width / sticker.aspectRatio)
        return shown.width * image
    }

    /** Puts down whatever is in hand: words first, otherwise the held sticker. */
    private fun putDownInHand() {
        val state = _uiState.value
        when {
            state.writing != null -> putDownWords()
            state.activeSticker != null -> applySticker()
        }
    }

    /** A double tap on held words starts typing them again. */
    fun placementDoubleTap(point: NormalizedPoint): Boolean {
        val state = _uiState.value
        val active = state.activeSticker ?: return false
        if (state.writing == null || state.posting) return false
        // Only a tap on the held sticker counts, its frame included.
        if (!active.covers(point, state.draft.aspectRatio, margin = frameMargin(active))) return false
        _uiState.update { it.copy(typing = true) }
        return true
    }

    /** Puts the image tool down, applying a held image sticker first. */
    private fun putDownImage() {
        val state = _uiState.value
        if (!state.imageTool) return
        // This is applied before the tool is cleared. applySticker re-arms choosingImageSpot, and the
        // update below turns it off again.
        if (state.activeSticker?.hasImage == true) applySticker()
        _uiState.update { it.copy(choosingImageSpot = false, imageTool = false, imageSpot = null) }
    }

    /** Sets the frame's colour. */
    fun selectFrameColour(argb: Int?) = reframe { it.copy(argb = argb) }

    /** Sets the frame's width, clamped to 0..0.25. */
    fun selectFrameWidth(width: Float) = reframe { it.copy(width = width.coerceIn(0f, 0.25f)) }

    /** Sets the frame's corner rounding, clamped to 0..1. */
    fun selectFrameCorner(corner: Float) = reframe { it.copy(corner = corner.coerceIn(0f, 1f)) }



    /**
     * Applies [change] to the frame look. The reopened image sticker keeps its
     * own frame while it is the active one; otherwise the new frame is shown.
     */
    private fun reframe(change: (ImageFrame) -> ImageFrame) {
        val next = change(_uiState.value.frameLook)
        _uiState.update {
            it.copy(
                imageFrame = when {
                    // A reopened image sticker that is active keeps its own frame, while frameLook
                    // always takes the new value.
                    it.editing?.hasImage == true && it.activeSticker?.hasImage == true -> it.imageFrame
                    else -> next
                },
                heldFrame = next,
                activeSticker = it.activeSticker?.let { sticker ->
                    if (sticker.hasImage) sticker.copy(frame = next.takeIf { next.isVisible }) else sticker
                },
            )
        }
        if (_uiState.value.activeSticker?.hasImage == true) sharePlacement()
    }

    fun placementTap(point: NormalizedPoint) {
        val state = _uiState.value
        if (state.choosingImageSpot && !state.imageTool) {
            _uiState.update { it.copy(choosingImageSpot = false, imageSpot = point) }
            return
        }
        if (!state.choosingTextSpot) return
        // Each tap starts a writing with a fresh id and empty text.
        val writing = state.textLook.copy(stickerId = UUID.randomUUID().toString(), text = "")
        val block = TextPainter.measure(writing.text, writing.font)
        _uiState.update {
            it.copy(
                activeSticker = Sticker(
                    writing.stickerId,
                    authorUserId,
                    authorDeviceId,
                    "",
                    point,
                    // Measured pixels to a normalized width (1/1280).
                    block.width * TEXT_WIDTH_PER_PIXEL,
                    aspectRatio = block.aspectRatio,
                    text = writing.written,
                ),
                writing = writing,
                typing = true,
                choosingTextSpot = false,
            )
        }
    }

    fun updateText(text: String) {
        rewrite { it.copy(text = text) }
    }

    fun selectFont(font: TextFont) {
        restyle { it.copy(font = font) }
    }

    fun selectTextColor(argb: Int) {
        restyle { it.copy(textArgb = argb) }
    }

    fun selectTextBackground(argb: Int?) {
        restyle { it.copy(backgroundArgb = argb) }
    }

    fun selectBoxOpacity(opacity: Float) {
        // Opacity is kept between 0.03 and 1.
        restyle { it.copy(boxOpacity = opacity.coerceIn(0.03f, 1f)) }
    }

    /** Carries the style into the next sticker unless a reopened sticker is being written, then applies it. */
    private fun restyle(change: (TextWriting) -> TextWriting) {
        _uiState.update { state ->
            if (state.writing == null || state.editing == null) {
                // The stored look keeps only style: its stickerId and text are cleared so the next
                // sticker gets its own.
                state.copy(textStyle = change(state.textLook).copy(stickerId = "", text = ""))
            } else {
                state
            }
        }
        // This has no effect unless a writing and an active sticker both exist.
        rewrite(change)
    }

    private fun putDownWrite() {
        if (_uiState.value.writing != null) putDownWords()
        _uiState.update { it.copy(choosingTextSpot = false, textTool = false) }
    }

    /**
     * Applies [change] to the current writing and resizes the active sticker so the
     * text keeps its on-screen scale. A sticker that became blank is withdrawn.
     */
    private fun rewrite(change: (TextWriting) -> TextWriting) {
        var wasShown = false
        var nowShown = false
        _uiState.update { state ->
            val writing = state.writing
            val previous = state.activeSticker
            if (writing != null && previous != null) {
                val next = change(writing)
                val before = previous.text ?: writing.written
                // Width per measured pixel keeps the on-screen scale across edits: a 0.1 wide
                // sticker over 128 px of text gives 0.00078125, so 256 px of new text yields 0.2,
                // clamped to 0.05..1.5.
                val perPixel = previous.width / TextPainter.measure(before.text, before.font).width
                val block = TextPainter.measure(next.text, next.font)
                // These flags are set inside the update lambda, so they reflect the run whose
                // result was stored if the update retries.
                wasShown = before.text.isNotBlank()
                nowShown = next.text.isNotBlank()
                state.copy(
                    activeSticker = previous.copy(
                        width = (block.width * perPixel).coerceIn(0.05f, 1.5f),
                        aspectRatio = block.aspectRatio,
                        text = next.written,
                    ),
                    writing = next,
                )
            } else {
                state
            }
        }
        val shown = _uiState.value.activeSticker ?: return
        // A sticker is shared only while its text is non-blank. It is withdrawn once, on the edit
        // that blanks it, after cancelling any pending placement share.
        if (nowShown) {
            sharePlacement()
        } else if (wasShown) {
            placementShare?.cancel()
            live.withdrawSticker(shown.stickerId)
        }
    }

    fun finishWriting() {
        val state = _uiState.value
        if (state.writing == null) return
        val sticker = state.activeSticker
        // Trailing whitespace is dropped, so whitespace-only text counts as blank.
        val words = sticker?.text?.text?.trimEnd() ?: ""
        if (sticker != null && words.isNotBlank()) {
            // Text is rewritten only when trimming changed it, which avoids a redundant share.
            if (words != sticker.text?.text) updateText(words)
            // The sticker stays active and is not applied here. Only typing ends.
            _uiState.update { it.copy(typing = false) }
            return
        }
        putDownWords()
    }

    fun putDownWords() {
        val state = _uiState.value
        if (state.writing == null) return
        val sticker = state.activeSticker
        val words = sticker?.text?.text?.trimEnd() ?: ""
        if (sticker != null && words.isNotBlank()) {
            if (words != sticker.text?.text) updateText(words)
            // The sticker is applied before typing is cleared.
            applySticker()
            _uiState.update { it.copy(typing = false) }
            waitForNextWords()
            return
        }
        placementShare?.cancel()
        _uiState.update { it.copy(activeSticker = null, writing = null, typing = false, editing = null) }
        waitForNextWords()
        // This reads editing from the snapshot taken before it was reset to null above.
        val editing = state.editing
        if (editing != null) {
            // A reopened sticker left blank is removed from the draft.
            var before: DrawingDraft = _uiState.value.draft
            var after: DrawingDraft = before
            // before and after are captured inside the update, so the shared change matches the
            // draft actually stored.
            _uiState.update {
                before = it.draft
                after = it.draft.removeStickers(setOf(editing.stickerId))
                it.copy(draft = after)
            }
            sharePendingChange(before, after)
            persist()
        } else if (sticker != null) {
            live.withdrawSticker(sticker.stickerId)
        }
    }

    fun deleteSticker() {
        val state = _uiState.value
        if (state.activeSticker == null) return
        val reopened = state.editing
        // A sticker that was not reopened is cancelled without touching the draft.
        if (reopened == null) {
            cancelSticker()
            waitForNextWords()
            return
        }
        placementShare?.cancel()
        _uiState.update {
            it.copy(
                activeSticker = null,
                writing = null,
                typing = false,
                choosingImageSpot = it.imageTool,
                editing = null,
            )
        }
        waitForNextWords()
        var before: DrawingDraft = _uiState.value.draft
        var after: DrawingDraft = before
        _uiState.update {
            before = it.draft
            after = it.draft.removeStickers(setOf(reopened.stickerId))
            it.copy(draft = after)
        }
        sharePendingChange(before, after)
        persist()
    }

    /** While the text tool is on, the next tap starts a new piece of writing. */
    private fun waitForNextWords() {
        _uiState.update { state ->
            if (state.textTool) state.copy(choosingTextSpot = true) else state
        }
    }

    fun cancelWriting() {
        if (_uiState.value.writing == null) {
            // With nothing being written, cancelling leaves the text tool entirely.
            _uiState.update { it.copy(choosingTextSpot = false, textTool = false) }
            return
        }
        cancelSticker()
        waitForNextWords()
    }


    // Resolves image paths for the stickers in use and publishes them into the UI state.
    private suspend fun resolveStickerPaths() {
        val visibleStickers = _uiState.value.draft.visibleStickers +
            _uiState.value.remote.stickers +
            listOfNotNull(_uiState.value.activeSticker)
        val neededIds = visibleStickers
            .filter { it.hasImage }
            .map { it.imageId }
            .distinct()
        // Cached paths are reused; only missing ones hit the repository, and a non-success result
        // leaves that image out.
        val resolved = neededIds.mapNotNull { imageId ->
            val path = _uiState.value.stickerPaths[imageId]
                ?: (stickers.path(imageId) as? AppResult.Success<*>)?.value as String?
            path?.let { imageId to it }
        }.toMap()
        // Replaces the whole map, so paths for stickers no longer in use are dropped.
        _uiState.update { current -> current.copy(stickerPaths = resolved) }
    }


    /**
     * Recompute the drawing participants (member name plus any cached avatar) from the current
     * live peers, after re-checking whether the conversation is still available.
     */
    internal suspend fun refreshParticipants() {
        // This runs before the empty-peers exit, so the gone flag stays current even with nobody
        // live.
        checkConversationAvailable()
        // Snapshot livePeers so that a reassignment during the suspending lookups cannot change
        // the list being mapped.
        val peers = livePeers
        if (peers.isEmpty()) {
            _uiState.update { it.copy(participants = emptyList()) }
            return
        }
        // Member names keyed by user id, plus each peer's cached avatar path.
        val noteConversation =
            _uiState.value.note?.conversationId ?: _uiState.value.conversationId
        // With no conversation id, every participant gets a null name.
        val names = noteConversation?.let { memberNames(it) }.orEmpty()
        val avatars = mutableMapOf<String, String>()
        // A failed profile or media lookup leaves that peer without an avatar rather than failing
        // the refresh.
        for (peer in peers) {
            (identityRepository.cachedPeerProfile(peer.userId) as? AppResult.Success)?.value?.avatarMediaId?.let { id ->
                (media.cachedCopy(id) as? AppResult.Success)?.value?.let { avatars[peer.userId] = it }
            }
        }
        _uiState.update {
            it.copy(
                participants =
                    peers.map { p -> DrawingParticipant(p.userId, names[p.userId], avatars[p.userId]) }
            )
        }
    }

    /**
     * Re-check whether the current conversation has become inaccessible and keep the post error
     * hint in sync.
     */
    private suspend fun checkConversationAvailable() {
        val conversationId = _uiState.value.note?.conversationId ?: _uiState.value.conversationId ?: return
        // A failed cache read, or a conversation absent from the cache, counts as still available.
        val gone =
            (conversations.cachedConversations() as? AppResult.Success)?.value
                ?.firstOrNull { it.conversationId == conversationId }
                ?.inaccessible ?: false
        // Only a change of the flag writes state. When it turns false again, the existing
        // postError is kept, not cleared.
        if (gone != _uiState.value.conversationGone) {
            _uiState.update {
                it.copy(
                    conversationGone = gone,
                    postError =
                        if (gone) UiText.Res(R.string.canvas_conversation_gone) else it.postError,
                )
            }
        }
    }


    /**
     * Drops every settled revision whose strokes and stickers are all accounted for, each one
     * either already on the canvas or still carried by a queued revision. Rows with anything
     * missing from both are kept.
     */
    private fun pruneSettled(
        settled: List<PendingRevision>,
        strokes: List<Stroke>,
        stickers: List<Sticker>,
        queued: List<PendingRevision>,
    ): List<PendingRevision> {
        // filterNot drops a row when the block returns true. For example, strokes a and b with a
        // on the canvas and b queued is dropped, but it is kept if b is in neither.
        return settled.filterNot { row ->
            val strokeIds = strokes.map { it.strokeId }.toSet()
            val stickerIds = stickers.map { it.stickerId }.toSet()
            // A queued id counts as accounted for even before it reaches the canvas.
            val queuedStrokeIds = queued.flatMap { it.strokes }.map { it.strokeId }.toSet()
            val queuedStickerIds = queued.flatMap { it.stickers }.map { it.stickerId }.toSet()
            // A row with neither strokes nor stickers counts as done and drains on its first emission.
            val inkDone = row.strokes.isEmpty() ||
                row.strokes.all { it.strokeId in strokeIds || it.strokeId in queuedStrokeIds }
            val stickerDone = row.stickers.isEmpty() ||
                row.stickers.all { it.stickerId in stickerIds || it.stickerId in queuedStickerIds }
            // One unaccounted stroke or sticker keeps the whole row.
            inkDone && stickerDone
        }
    }



    /**
     * Opens a note: shows its preview, restores the saved draft and the queued edits, loads the
     * cached or fresh content and joins the live session if the note has one.
     */
    fun loadNote(noteId: String) {
        draftKey = noteId
        observeQueue(noteId)
        observeRemoteUpdates(noteId)
        // The preview is shown while the content loads.
        viewModelScope.launch { showOpeningPreview(noteId) }
        refreshIdentity()
        viewModelScope.launch {
            // If neither source yields a profile, the author fields keep whatever values they
            // already had.
            val profile = identity() ?: identityRepository.profile().valueOrNull()
            if (profile != null) {
                authorUserId = profile.userId
                authorDeviceId = profile.deviceId
            }
            // Any draft load failure is treated as no saved draft.
            val restored = (draftRepository.load(noteId) as? AppResult.Success)?.value
            // Queued edits are shown before the content is fetched.
            val queuedBefore = runCatching { outbox.pendingFor(noteId).first() }.getOrNull()
            if (queuedBefore != null) {
                _uiState.update { it.copy(queued = queuedBefore) }
            }
            val cached = noteRepository.cachedReconstruct(noteId).valueOrNull()
            // A cached copy is shown first, then rebased on a fresh fetch. Live notes are never
            // cached, so no live session is joined on this path.
            if (cached != null) {
                // The user id comes from the profile read above, not from authorUserId.
                applyNoteContent(cached, restored, profile?.userId)
                reloadKeepingPending(noteId)
                return@launch
            }
            val content = noteRepository.reconstruct(noteId).valueOrNull()
            when {
                content != null -> {
                    applyNoteContent(content, restored, profile?.userId)
                    // A live note is joined unless its session has ended.
                    val live = content.note.live
                    if (live != null) {
                        // Recorded even for an ended session, so the note still counts as joined.
                        joinedLiveNoteId = noteId
                        if (live.ended) liveNoteEnded(noteId) else {
                            liveNotes.hold(noteId)
                            keepHolding(noteId)
                        }
                    }
                }
                else -> {
                    // The preview is checked when the failure lands, so a preview that has not
                    // arrived yet counts as none.
                    _uiState.update {
                        it.copy(
                            // With a preview on screen, only the preview is offered.
                            photoError = UiText.Res(
                                if (it.openingPreview != null) R.string.canvas_open_preview_only
                                else R.string.canvas_open_failed,
                            ),
                        )
                    }
                }
            }
        }
    }


    /**
     * Shows the pending composite, or else the cached composite of the note's current revision,
     * as the canvas path while the state is not yet loaded.
     */
    private suspend fun showOpeningPreview(noteId: String) {
        val pending = (noteRepository.pendingComposite(noteId) as? AppResult.Success)?.value
        val path = pending ?: run {
            val cachedNote = noteRepository.cachedNote(noteId) as? AppResult.Success
            // A failed lookup or a missing revision returns early and leaves the state untouched.
            val revisionId = cachedNote?.value?.currentRevisionId ?: return
            val cached = noteRepository.cachedComposite(noteId, revisionId)
            (cached as? AppResult.Success)?.value ?: return
        }
        // Checked inside update so that a full load finishing while the repository calls were
        // suspended is never overwritten by this preview.
        _uiState.update { state ->
            if (state.loaded) state else state.copy(openingPreview = path)
        }
    }


    /**
     * Applies loaded note content to the canvas state, restoring the saved draft unless the partner
     * has already posted, then activates the live session.
     */
    private suspend fun applyNoteContent(
        value: NoteContent,
        saved: DrawingDraft?,
        localUserId: String?,
    ) {
        // A non-null result is also the argument to the posted-your-drawing message.
        val postedBy = postedByPartner(value, saved, localUserId)
        // Once the partner has posted, the saved draft is dropped and cleared from storage.
        val restored = saved?.takeUnless { postedBy != null }
        if (postedBy != null) {
            draftRepository.clear(value.note.noteId)
            previews.clearDraft(value.note.noteId)
        }

        // update may rerun this lambda under contention, so queued and settled are read from the
        // current state inside it.
        _uiState.update { state ->
            val reconciled = restored
            state.copy(
                note = value.note,
                backgroundPath = value.backgroundPath,
                isNoteOwner = value.note.creatorUserId == localUserId,
                loaded = true,
                photoError = null,
                settled = pruneSettled(state.settled, value.strokes, value.stickers, state.queued),
                draft = DrawingDraft(
                    background = value.background,
                    committed = value.strokes,
                    // Keep only pending strokes that are neither in the note nor in a queued or
                    // settled revision.
                    pending = reconciled?.pending.orEmpty().filterNot { stroke ->
                        value.strokes.any { it.strokeId == stroke.strokeId } ||
                            state.queued.any { revision -> revision.strokes.any { it.strokeId == stroke.strokeId } } ||
                            state.settled.any { revision -> revision.strokes.any { it.strokeId == stroke.strokeId } }
                    },
                    // The session and room carry over only while the restored draft has pending strokes.
                    liveSessionId = reconciled?.liveSessionId.takeIf { reconciled?.pending.orEmpty().isNotEmpty() == true },
                    roomId = reconciled?.roomId.takeIf { reconciled?.pending.orEmpty().isNotEmpty() == true },
                    committedStickers = value.stickers,
                    committedOrder = value.order,
                    pendingStickers = reconciled?.pendingStickers.orEmpty().filterNot { sticker ->
                        value.stickers.any { it.stickerId == sticker.stickerId } ||
                            state.queued.any { revision -> revision.stickers.any { it.stickerId == sticker.stickerId } } ||
                            state.settled.any { revision -> revision.stickers.any { it.stickerId == sticker.stickerId } }
                    },
                    editOrder = reconciled?.editOrder.orEmpty(),
                    dismissed = reconciled?.dismissed.orEmpty(),
                ),
                postError = postedBy?.let { UiText.Res(R.string.canvas_posted_your_drawing, it) },
            )
        }
        // These run after the state update so they see the new note and draft.
        inkForPaper()
        resolveStickerPaths()
        // Strokes and stickers already in the note are acknowledged before activation, so the live
        // session can treat them as persisted.
        live.acknowledge(value.strokes.map { it.strokeId }.toSet(), value.stickers.map { it.stickerId }.toSet())
        live.forgetDeparted()
        // Without a local user the session is not activated, but participants are still refreshed
        // below.
        if (localUserId != null) {
            live.activate(value.note.conversationId, value.note.noteId, value.note.creatorUserId, localUserId, authorDeviceId)
        }
        refreshParticipants()
    }


    private fun nameOrSomeone(name: String?): UiText =
        name?.let { UiText.Raw(it) } ?: UiText.Res(R.string.common_someone)

    /**
     * Names the partner who posted over this device's unsent work, or `null` when none of the unsent
     * strokes or stickers turned up in [value] without having been posted from here.
     */
    private suspend fun postedByPartner(value: NoteContent, saved: DrawingDraft?, localUserId: String?): UiText? {
        if (saved == null || !saved.hasUnsavedWork) return null
        val canonical = value.strokes.mapTo(HashSet()) { it.strokeId } + value.stickers.map { it.stickerId }
        val state = _uiState.value
        val ownPosts = (state.queued + state.settled).flatMapTo(HashSet()) { row ->
            row.strokes.map { it.strokeId } + row.stickers.map { it.stickerId }
        }
        val mine = saved.pending.map { it.strokeId } + saved.pendingStickers.map { it.stickerId }
        // Only ids that reached the note without being posted from here count as a partner's post.
        if (mine.none { it in canonical && it !in ownPosts }) return null
        // The latest revision written by someone other than this device.
        val poster = (noteRepository.cachedHistory(value.note.noteId) as? AppResult.Success)
            ?.value
            ?.lastOrNull { it.authorUserId != localUserId }
            ?.authorUserId
        val name = poster?.let {
            (identityRepository.cachedPeerProfile(it) as? AppResult.Success)?.value?.displayName
        }
        // Falls back to the generic "someone" string when the poster or their name is unknown.
        return nameOrSomeone(name)
    }

    /**
     * Posts the note if nothing stands in the way; otherwise returns the reason it was skipped.
     */
    fun autoSend(inFront: Boolean = true): String? {
        val state = _uiState.value
        val reason = when {
            !inFront -> "canvas not in front"
            !state.loaded || authorUserId == UNKNOWN_AUTHOR -> "not initialised"
            // A post generation above zero with no unsaved work means the current drawing has
            // already gone out.
            handedOff || (state.postGeneration > 0 && !state.draft.hasUnsavedWork) -> "already sent"
            state.posting -> "send in progress"
            inProgress.isNotEmpty() -> "a stroke is still being drawn"
            state.note != null || state.conversationId != null || state.peerUserId != null -> null
            else -> "no recipient"
        }
                ?: if (state.conversationGone) "conversation no longer available"
                else if (state.placingSticker) "something is being placed"
                else if (!state.canPost) "empty note"
                else if (!drewSinceResumed) "nothing drawn since the canvas came to the front"
                else null
        if (reason == null) post()
        return reason
    }

    /**
     * Sends the note.
     */
    fun post() {
        if (!_uiState.value.canPost || inProgress.isNotEmpty()) return
        // A sticker still in the tray at send time is posted too.
        if (_uiState.value.activeSticker != null) {
            if (_uiState.value.writing != null) putDownWords() else applySticker()
        }
        // Re-read because placing the tray sticker has just changed the state.
        val state = _uiState.value
        // Checked again since placing the sticker may have left nothing postable.
        if (!state.canPost) return
        val chat = state.conversationId
        val livePost = liveNote
        if (state.note == null && chat != null && state.peerUserId == null && livePost == null) {
            // A brand new note in an existing conversation is handed to the poster, which must finish
            // even if this screen goes away.
            handedOff = true
            // Captured now so the launched write uses the key the draft had at send time.
            val key = draftKey
            // NonCancellable keeps the hand-off running to the end even if viewModelScope is
            // cancelled when this screen goes away; the mutex keeps two hand-offs from writing at
            // once.
            viewModelScope.launch(NonCancellable) {
                draftWrites.withLock {
                    newNotes.post(key, chat, state.draft, state.backgroundPath)
                }
            }
            _uiState.update {
                // Bumping the generation lets autoSend's "already sent" check see this post.
                it.copy(postGeneration = it.postGeneration + 1).withDefaultBrushes()
            }
            return
        }
        _uiState.update {
            it.copy(posting = true, postError = null)
        }
        viewModelScope.launch {
            postLiveNote(state, livePost)
        }
    }



    internal suspend fun createNoteForDraft(conversationId: String?): Note? {
        // A null conversation id falls back to the peer's direct thread. If neither is available,
        // null is returned and the banner has already been set.
        val target = conversationId ?: resolvePeerConversation() ?: return null

        // A photo background is uploaded before the note is created; a photo
        // that fails to upload aborts the post with an inline error.
        val background = _uiState.value.draft.background
        val backgroundMediaId = if (background is CanvasBackground.Photo) {
            uploadBackground(background.photo) ?: run {
                _uiState.update {
                    it.copy(
                        posting = false,
                        postError = UiText.Res(NibiR.string.canvas_photo_send_failed),
                    )
                }
                return null
            }
        } else {
            null
        }
        // This is non-null only for a colour background, so a note never gets both a media id and
        // a colour.
        val backgroundColor = (background as? CanvasBackground.Colour)?.argb
        return when (val created = noteRepository.create(target, backgroundMediaId, backgroundColor)) {
            is AppResult.Success -> {
                val note = created.value
                // The old draft must be cleared before draftKey is reassigned, because clear()
                // uses the old key. From here on, persist() saves under the note id.
                draftRepository.clear(draftKey)
                draftKey = note.noteId
                _uiState.update {
                    it.copy(
                        note = note,
                        isNoteOwner = true,
                    )
                }
                observeQueue(note.noteId)
                observeRemoteUpdates(note.noteId)
                persist()
                // The live session only starts once the author is known.
                if (authorUserId != UNKNOWN_AUTHOR) {
                    live.activate(
                        note.conversationId,
                        note.noteId,
                        note.creatorUserId,
                        authorUserId,
                        authorDeviceId,
                    )
                    refreshParticipants()
                }
                note
            }
            is AppResult.Failure -> {
                _uiState.update {
                    it.copy(
                        posting = false,
                        postError = UiText.Res(NibiR.string.canvas_note_create_failed),
                    )
                }
                null
            }
        }
    }

    private suspend fun resolvePeerConversation(): String? {
        val peer = peerUserId ?: run {
            _uiState.update {
                it.copy(posting = false, postError = UiText.Res(NibiR.string.canvas_queue_failed))
            }
            return null
        }
        return when (val ensured = conversations.ensureDirect(peer)) {
            is AppResult.Success -> {
                // This is set only on success and is read by undoCreatedNote(), so a failed
                // resolution never leads to a thread deletion.
                createdConversationForPost = ensured.value.created
                ensured.value.conversationId
            }
            is AppResult.Failure -> {
                _uiState.update {
                    it.copy(posting = false, postError = UiText.Res(NibiR.string.canvas_queue_failed))
                }
                null
            }
        }
    }

    /**
     * Deletes the created note and, if this post created it, the empty thread,
     * then moves the draft back under its previous key.
     */
    internal suspend fun undoCreatedNote(note: Note, previousDraftKey: String) {
        noteRepository.delete(note.noteId)
        if (createdConversationForPost) {
            peerUserId?.let { conversations.deleteEmptyDirect(it) }
            // Resetting this means a second undo cannot delete the thread again.
            createdConversationForPost = false
        }
        // Save the current draft back under the previous key.
        draftRepository.save(previousDraftKey, _uiState.value.draft)
        draftRepository.clear(note.noteId)
        draftKey = previousDraftKey
        _uiState.update {
            it.copy(
                note = null,
                isNoteOwner = false,
            )
        }
    }



    private suspend fun uploadBackground(photo: CanvasPhoto): String? {
        // Any failure, in the path lookup or the upload, ends as null with no error kept.
        val path = (photoRepository.path(photo.photoId) as? AppResult.Success)?.value
            ?: return null
        val upload = media.upload(
            path,
            "image/jpeg",
            photo.widthPx,
            photo.heightPx,
        )
        return (upload as? AppResult.Success)?.value?.mediaId
    }

    /** Drops a queued revision for good. */
    fun discardQueued(pendingId: String) {
        // Added synchronously, so the id is in the set before the outbox discard has run.
        discardedPendingIds += pendingId
        viewModelScope.launch { outbox.discard(pendingId) }
    }

    /** Requeues a queued revision for another delivery attempt. */
    fun retryQueued(pendingId: String) {
        viewModelScope.launch { outbox.retry(pendingId) }
    }

    fun refresh() {
        val note = _uiState.value.note ?: return
        viewModelScope.launch {
            reloadKeepingPending(note.noteId)
        }
    }

    /**
     * Re-reads the server's state of [noteId] without discarding pending edits.
     */
    internal suspend fun reloadKeepingPending(noteId: String) {
        val reconstructedResult = noteRepository.reconstruct(noteId)
        (reconstructedResult as? AppResult.Success)?.value?.let { reconstructed ->
            // Rebased rather than replaced, so text typed since this reload started survives.
            _uiState.update { state ->
                val settled = pruneSettled(state.settled, reconstructed.strokes, reconstructed.stickers, state.queued)
                state.copy(
                    draft = state.draft.rebasedOn(
                        reconstructed.strokes,
                        reconstructed.background,
                        reconstructed.stickers,
                        reconstructed.order,
                    ),
                    backgroundPath = reconstructed.backgroundPath,
                    note = reconstructed.note,
                    isNoteOwner = reconstructed.note.creatorUserId == authorUserId,
                    settled = settled,
                )
            }
        }
    }

    /**
     * Pulls a peer's newer revision into the live draft and keeps the pre-apply state on hand
     * for a one-level undo.
     */
    fun applyRemoteUpdate() {
        val note = _uiState.value.note ?: return
        // Captured before the coroutine starts, so undo gets the draft as it was before the reload
        // rebased it.
        val before = _uiState.value.draft
        // Cleared at once so the offer can't be applied twice while the reload is still running.
        _uiState.update { it.copy(remoteUpdate = null) }
        viewModelScope.launch {
            reloadKeepingPending(note.noteId)
            // Set only after the reload, so the undo slot holds the pre-apply draft, not the
            // rebased one.
            _uiState.update { it.copy(undoableApply = before) }
            persist()
        }
    }

    fun dismissRemoteUpdate() {
        val update = _uiState.value.remoteUpdate ?: return
        declinedRevisionId = update.revisionId
        noteUpdates.dismiss(update.noteId)
        _uiState.update { it.copy(remoteUpdate = null) }
    }

    /** Reverts exactly one level: the apply the viewer just took. */
    fun undoApply() {
        val restored = _uiState.value.undoableApply ?: return
        // Clearing the slot limits undo to one level; a second call returns early.
        _uiState.update { it.copy(draft = restored, undoableApply = null) }
        viewModelScope.launch {
            persist()
            // The restored draft may name a different background and stickers than the reload
            // resolved paths for.
            resolveBackgroundPath()
            resolveStickerPaths()
        }
    }



    fun dismissPostError() {
        _uiState.update { it.copy(postError = null) }
    }

    /** Deletes the open note, if the user may. */
    fun deleteNote() {
        val current = _uiState.value.note ?: return
        // Does nothing unless a note is open and canDelete is set; deleting flags the call as in
        // flight until the result lands.
        if (!_uiState.value.canDelete) return
        _uiState.update { it.copy(deleting = true, deleteError = null) }
        viewModelScope.launch {
            when (val result = noteRepository.delete(current.noteId)) {
                is AppResult.Success -> _uiState.update {
                    it.copy(deleting = false, deleted = true)
                }
                is AppResult.Failure -> _uiState.update {
                    it.copy(
                        deleting = false,
                        deleteError = UiText.Res(R.string.canvas_delete_failed),
                    )
                }
            }
        }
    }

    fun selectTool(tool: Tool) {
        // Text and image tools are put down before the switch so their pending state is not left
        // behind.
        if (_uiState.value.textTool) putDownWrite()
        putDownImage()
        _uiState.update { it.withTool(tool) }
    }

    /**
     * Switches to [tool], remembering the width and opacity of the tool being
     * left so that choosing it back restores them.
     */
    private fun CanvasUiState.withTool(tool: Tool): CanvasUiState {
        // The width and opacity of the tool being left are stored before switching, so they
        // survive the change.
        val parked = copy(
            widthByTool = widthByTool + (this.tool to width),
            opacityByTool = opacityByTool + (this.tool to opacity),
        )
        return parked.copy(tool = tool, width = parked.widthFor(tool), opacity = parked.opacityFor(tool))
    }

    /** Resets the tool in hand to its default width and opacity and forgets every remembered one. */
    internal fun CanvasUiState.withDefaultBrushes(): CanvasUiState = copy(
        widthByTool = emptyMap(),
        opacityByTool = emptyMap(),
        width = Brushes.current(tool).defaultWidth,
        opacity = Brushes.current(tool).defaultOpacity,
    )

    private fun rememberDrawnWith(brush: BrushConfig) {
        // Keeps at most two entries with distinct tools. From [PEN, BRUSH], drawing with BRUSH
        // gives [BRUSH, PEN].
        drawnWith = (listOf(brush) + drawnWith.filterNot { it.tool == brush.tool }).take(2)
    }

    private fun currentBrush(): BrushConfig {
        val state = _uiState.value
        return BrushConfig(state.tool, state.colorArgb, state.width, state.opacity)
    }

    /** Swaps between the last two brushes drawn with, or between a brush and the eraser. */
    fun cycleStylusTool() {
        val current = _uiState.value
        if (current.typing || current.posting) return
        val onText = current.textTool
        val onImage = current.imageTool
        val onEraser = current.tool == Tool.ERASER
        val onBrush = !onText && !onImage && !onEraser
        // Keep the remembered brush for the tool in hand up to date before swapping away from it.
        if (onBrush) drawnWith = drawnWith.map { if (it.tool == current.tool) currentBrush() else it }
        // With two remembered, the newest is chosen unless it is already in hand, in which case
        // the older one is chosen.
        val target = if (drawnWith.size >= 2) {
            if (onBrush && current.tool == drawnWith[0].tool) drawnWith[1] else drawnWith[0]
        } else {
            // With fewer than two remembered, the fallback is the remembered brush, then the
            // current non-eraser brush, then a pen in the current settings. Already holding that
            // tool means the swap goes to the eraser.
            val other = drawnWith.firstOrNull()
                ?: currentBrush().takeIf { it.tool != Tool.ERASER }
                ?: BrushConfig(Tool.PEN, current.colorArgb, current.width, current.opacity)
            if (onBrush && current.tool == other.tool) null else other
        }
        if (target == null) selectTool(Tool.ERASER) else {
            selectTool(target.tool)
            _uiState.update {
                it.copy(
                    colorArgb = target.colorArgb,
                    width = target.width,
                    opacity = target.opacity,
                )
            }
        }
    }

    fun selectColor(colorArgb: Int) {
        userChoseInk = true
        // Picking a colour while erasing switches to the brush.
        _uiState.update { (if (it.tool == Tool.ERASER) it.withTool(Tool.BRUSH) else it).copy(colorArgb = colorArgb) }
    }

    fun selectWidth(width: Float) {
        _uiState.update { it.copy(width = width) }
    }

    /** Picks a width for the current tool from a size fraction. */
    fun selectSize(fraction: Float) {
        selectWidth(CanvasPalette.widthAt(_uiState.value.tool, fraction))
    }

    fun selectOpacity(opacity: Float) {
        // Floor at 3%: a fully transparent stroke would draw nothing.
        _uiState.update { it.copy(opacity = opacity.coerceIn(0.03f, 1f)) }
    }

    /** Starts a stroke at [point]; blocked while posting, before the note loads, or while the author is unknown. */
    fun beginStroke(point: NormalizedPoint) {
        offPage = false
        // offPage is cleared before any early return so an earlier gesture's flag never carries
        // over. "unknown" means no author yet, so nothing is drawn.
        if (_uiState.value.posting || !_uiState.value.loaded || authorUserId == UNKNOWN_AUTHOR) return
        // A gesture that starts off the page draws nothing until it is lifted.
        if (!CanvasGeometry.isInside(point)) {
            offPage = true
            return
        }
        strokeStartedAt = System.currentTimeMillis()
        gestureTool = _uiState.value.effectiveTool
        gestureWidth = _uiState.value.effectiveWidth
        // The smoother is seeded with the start point at offset 0, the same point held in
        // progress.
        smoother = Brushes.current(gestureTool).smoothing?.let(::StrokeSmoother)?.apply { add(stamped(point, 0)) }
        // Without a smoother every point counts as settled, so the smoothing branch never holds
        // any back.
        settledPoints = if (smoother == null) Int.MAX_VALUE else 1
        // Point 0 travels in the begin message, so sharing resumes from index 1.
        sharedPoints = 1
        setInProgress(listOf(stamped(point, 0)))

        if (gestureTool == Tool.ERASER) {
            // Erase state is per gesture and must be reset before the first eraseAt.
            uncovered.clear(); holdAnchor = null; lastErasePoint = null
            warmPictures()
            _uiState.update { it.copy(draft = it.draft.beginErase()) }
            eraseAt(point)
            return
        }
        if (gestureTool == Tool.FILL) {
            // A fill draws no line, so nothing stays in progress.
            setInProgress(emptyList())
            fillAt(point)
            return
        }
        val state = _uiState.value
        // Remember the brush so the stylus button can swap back to it.
        if (gestureTool == state.tool) rememberDrawnWith(currentBrush())

        // Each stroke gets a fresh id, which the UI and the live broadcast share.
        liveStrokeId = UUID.randomUUID().toString()
        _uiState.update { it.copy(inProgressStrokeId = liveStrokeId) }
        // Tell the other penholders a stroke has begun.
        batcher.begin(
            liveStrokeId,
            gestureTool,
            state.inkArgb,
            gestureWidth,
            stamped(point, 0),
            strokeStartedAt,
        ).also(live::broadcast)
    }

    /**
     * Feeds the latest points from an active gesture.
     */
    fun extendStroke(point: NormalizedPoint) = extendStroke(listOf(point))

    /**
     * Adds several coalesced points in one go; ignored when the stroke began
     * off the page.
     */
    fun extendStroke(points: List<NormalizedPoint>) {
        // Points from a gesture that began off the page are dropped until the next beginStroke.
        if (points.isEmpty() || offPage) return
        if (_uiState.value.posting || !_uiState.value.loaded || authorUserId == UNKNOWN_AUTHOR) return
        if (gestureTool == Tool.FILL) return
        if (gestureTool == Tool.ERASER) {
            points.forEach(::eraseAt)
            return
        }
        val at = System.currentTimeMillis()
        // Every point in one batch gets the same offset: milliseconds since the stroke began,
        // stored as an Int.
        val stamped = points.map { stamped(it, (at - strokeStartedAt).toInt()) }
        val steadying = smoother
        if (steadying == null) {
            setInProgress(inProgress + stamped)
            // The batcher returns a message only when it has one ready; otherwise the point just
            // waits in it.
            stamped.forEach { p -> batcher.add(p, at)?.let(live::broadcast) }
            return
        }
        stamped.forEach(steadying::add)
        settledPoints = steadying.settled
        setInProgress(steadying.points.toList())
        // Only points the smoother has settled are shared.
        while (sharedPoints < steadying.settled) {
            batcher.add(steadying.points[sharedPoints++], at)?.let(live::broadcast)
        }
    }



    /**
     * Share what the author changed: strokes joining the in-progress set start and end over the
     * live channel, strokes leaving it are cancelled, stickers leaving it are withdrawn, and
     * stickers that are new or changed are announced.
     */
    private fun sharePendingChange(
        before: DrawingDraft,
        after: DrawingDraft,
    ) {
        val beforeIds = before.pending.map { it.strokeId }.toSet()
        val afterIds = after.pending.map { it.strokeId }.toSet()
        val beforeStickers = before.pendingStickers.map { it.stickerId }.toSet()
        val afterStickers = after.pendingStickers.map { it.stickerId }.toSet()
        (beforeIds - afterIds).forEach { live.broadcast(LiveStrokeOperation.Cancel(it)) }
        (beforeStickers - afterStickers).forEach(live::withdrawSticker)
        after.pending.filterNot { it.strokeId in beforeIds }.forEach { stroke ->
            live.broadcast(
                LiveStrokeOperation.Begin(
                    stroke.strokeId,
                    stroke.tool,
                    stroke.colorArgb,
                    stroke.width,
                    stroke.points,
                    stroke.brushVersion,
                ),
            )
            // Begin already carries every point, so End follows at once and the stroke is shared whole.
            live.broadcast(LiveStrokeOperation.End(stroke.strokeId))
        }
        // Announce stickers new to the pending set, and reshare tracked ones that changed.
        after.pendingStickers.filterNot { it.stickerId in beforeStickers }.forEach(live::sticker)
        // A tracked sticker is reshared only when it no longer equals its earlier version.
        val previous = before.pendingStickers.associateBy { it.stickerId }
        after.pendingStickers
            .filter { it.stickerId in beforeStickers && previous[it.stickerId] != it }
            .forEach(live::sticker)
    }

    /**
     * Whether the sticker's artwork has an opaque pixel within [radius] of one canvas point, mapping
     * the point into the sticker's bitmap.
     */
    private fun opaqueAt(
        sticker: Sticker,
        image: Bitmap,
        point: NormalizedPoint,
        radius: Float,
        aspect: CanvasAspectRatio,
    ): Boolean {
        // A zero width would divide by zero below.
        if (sticker.width <= 0f) return false
        val heightFraction = sticker.heightFraction(aspect)
        val left = sticker.center.x - sticker.width / 2f
        val top = sticker.center.y - heightFraction / 2f
        // Maps the point into bitmap pixels: a sticker of width 0.5 centred at x 0.5 has left 0.25, so
        // x 0.5 in a 200-pixel-wide image gives cx 100.
        val cx = ((point.x - left) / sticker.width * image.width).toInt()
        val cy = ((point.y - top) / heightFraction * image.height).toInt()
        // Scales the radius to pixels, with at least 1 so a tiny radius still checks a 3 by 3 block.
        val rX = (radius / sticker.width * image.width).toInt().coerceAtLeast(1)
        val rY = (radius / heightFraction * image.height).toInt().coerceAtLeast(1)
        for (dy in -rY..rY) {
            for (dx in -rX..rX) {
                val x = cx + dx
                val y = cy + dy
                if (x in 0 until image.width && y in 0 until image.height) {
                    val alpha = (image.getPixel(x, y) ushr 24) and 0xFF
                    // Near-transparent pixels, alpha 10 or less, count as empty.
                    if (alpha > 10) return true
                }
            }
        }
        return false
    }

    /**
     * Fills the tapped region off the main thread and adds the result as a bitmap sticker. A tap
     * while posting or while a fill is in flight is ignored.
     */
    fun fillAt(point: NormalizedPoint) {
        // The filling flag is cleared on every exit path below, or later taps would be ignored for
        // good.
        if (_uiState.value.posting || filling) return
        filling = true
        viewModelScope.launch {
            val s = _uiState.value
            val marks =
                marksOf(s.draft.committed, s.draft.committedStickers, s.draft.committedOrder) +
                    s.settled.flatMap { marksOf(it.strokes, it.stickers, it.order) } +
                    s.queued.flatMap { marksOf(it.strokes, it.stickers, it.order) } +
                    marksOf(s.draft.pending, s.draft.pendingStickers, s.draft.pendingOrder) +
                    s.liveMarks
            val png = withContext(Dispatchers.Default) {
                FillRaster.renderRegionPng(marks, s.draft.aspectRatio, s.stickerPaths, point, s.inkArgb)
            }
            if (png == null) {
                filling = false
                return@launch
            }
            val imageId = UUID.randomUUID().toString()
            val image =
                when (val stored = stickers.store(imageId, png)) {
                    is AppResult.Success -> stored.value
                    is AppResult.Failure -> {
                        _uiState.update { it.copy(photoError = UiText.Res(R.string.canvas_fill_failed)) }
                        filling = false
                        return@launch
                    }
                }
            // Without a path the sticker is still added, and stickerPaths is left unchanged.
            val path = stickers.path(imageId).let { (it as? AppResult.Success)?.value }
            val sticker =
                Sticker(
                    stickerId = UUID.randomUUID().toString(),
                    authorUserId = authorUserId,
                    authorDeviceId = authorDeviceId,
                    imageId = imageId,
                    center = NormalizedPoint(0.5f, 0.5f),
                    width = 1f, // spans the whole canvas width
                    aspectRatio = image.aspectRatio,
                )
            while (true) {
                val cur = _uiState.value
                // The live session and room are stamped on the draft only when this sticker starts it,
                // that is, when nothing is pending or redoable.
                val first = cur.draft.pending.isEmpty() && cur.draft.redoable.isEmpty()
                val next =
                    cur.copy(
                        draft =
                            cur.draft.add(sticker).copy(
                                liveSessionId = if (first) live.sessionId.value else cur.draft.liveSessionId,
                                roomId = if (first) live.roomId.value else cur.draft.roomId,
                            ),
                        stickerPaths = if (path == null) cur.stickerPaths else cur.stickerPaths + (imageId to path),
                    )
                // Retries until the swap lands, so a state change made while the image was being stored is
                // kept; persisting and broadcasting happen only after the swap succeeds.
                if (_uiState.compareAndSet(cur, next)) {
                    persist()
                    live.sticker(sticker)
                    break
                }
            }
            filling = false
        }
    }

    /** Saves the current draft under [draftWrites], flagging the state as saving meanwhile. Does nothing once handed off. */
    internal fun persist() {
        if (handedOff) return
        // Captured before launching, so later edits don't change what this write saves. Writes
        // run one at a time under the mutex.
        val snapshot = _uiState.value.draft
        val key = draftKey
        viewModelScope.launch {
            draftWrites.withLock {
                // Checked again under the lock, since a hand-off can happen while this write
                // waits behind an earlier one.
                if (handedOff) return@withLock
                _uiState.update { it.copy(saving = true) }
                draftRepository.save(key, snapshot)
                _uiState.update { it.copy(saving = false) }
            }
        }
    }

    /** Keeps the point's own time offset, falling back to [offset]. */
    private fun stamped(point: NormalizedPoint, offset: Int): NormalizedPoint =
        point.copy(timeOffsetMillis = point.timeOffsetMillis ?: offset)

    private data class BrushConfig(
        val tool: Tool,
        val colorArgb: Int,
        val width: Float,
        val opacity: Float,
    )

    /** Member names of [conversationId] by user id, from the cache or else the network. */
    private suspend fun memberNames(conversationId: String): Map<String, String> {
        // The cache is tried first and the live fetch only when it fails. If both fail, the result
        // is an empty map.
        val members = (conversations.cachedConversations() as? AppResult.Success)?.value
            ?: (conversations.conversations() as? AppResult.Success)?.value
        return members.orEmpty().firstOrNull { it.conversationId == conversationId }
            ?.members.orEmpty().associate { it.userId to it.displayName }
    }

    /** Clears the photo or placement message once it has been read. */
    fun dismissPhotoError() {
        _uiState.update { it.copy(photoError = null) }
    }

    /**
     * Resolves the on-disk path of the canvas background into the UI state. Only a photo
     * has one (a colour paints in code); the default ink is picked again afterwards.
     */
    private suspend fun resolveBackgroundPath() {
        val background = _uiState.value.draft.background
        val path = if (background is CanvasBackground.Photo) {
            (photoRepository.path(background.photo.photoId) as? AppResult.Success)?.value
        } else {
            null
        }
        _uiState.update { it.copy(backgroundPath = path) }
        inkForPaper()
    }

    /**
     * Sets the default Paper Ink for what the pen draws on, unless the user has chosen the
     * colour by hand.
     */
    private suspend fun inkForPaper() {
        if (userChoseInk) return
        val state = _uiState.value
        val luminance = when (val background = state.draft.background) {
            is CanvasBackground.Colour -> paperLuminance(background.argb)
            is CanvasBackground.Photo -> {
                // A missing path or a failed read keeps the ink as it is.
                val path = state.backgroundPath ?: return
                withContext(Dispatchers.Default) { photoLuminance(path) } ?: return
            }
            else -> paperLuminance(null)
        }
        // The user may have picked an ink while the photo was being read.
        if (userChoseInk) return
        _uiState.update { it.copy(colorArgb = inkFor(luminance)) }
    }

    /** Follows pushed updates for the open note. */
    private fun observeRemoteUpdates(noteId: String) {
        // The earlier collector is cancelled first, or two would write into the same state.
        updateObservation?.cancel()
        updateObservation = viewModelScope.launch {
            noteUpdates.updates.collect(ObserveRemoteUpdatesCollector(noteId, this@CanvasViewModel))
        }
    }

    /** Keeps the queued and settled revisions of the note current. */
    private fun observeQueue(noteId: String) {
        queueObservation?.cancel()
        queueObservation = viewModelScope.launch {
            outbox.pendingFor(noteId).collect(ObserveQueueCollector(this@CanvasViewModel))
        }
    }

    /** Ends the live note once the live notes report it ended. */
    private suspend fun watchLiveNote(noteId: String) {
        liveNotes.ended.first { it == noteId }
        liveNoteEnded(noteId)
    }

    /** Resets [drewSinceResumed] when the canvas comes back. */
    fun canvasResumed() {
        drewSinceResumed = false
    }

    /** Commit the in-progress stroke to the draft and the room. */
    fun endStroke() {
        // The pointer left the canvas mid-gesture, so nothing is committed.
        if (offPage) {
            offPage = false
            return
        }
        drewSinceResumed = true
        // While posting, or before the author is known, the gesture is dropped rather than
        // committed. The batcher's cancel points still go out so watchers clear the live ink.
        if (uiState.value.posting || authorUserId == UNKNOWN_AUTHOR) {
            stopHolding()
            for (point in batcher.cancel()) live.broadcast(point)
            setInProgress(emptyList())
            return
        }
        val points = inProgress
        setInProgress(emptyList())
        // The eraser removed marks while it moved; endErase closes the gesture on the draft.
        if (gestureTool == Tool.ERASER) {
            stopHolding()
            _uiState.update { it.copy(draft = it.draft.endErase()) }
            persist()
            return
        }
        if (gestureTool == Tool.FILL || points.isEmpty()) {
            persist()
            return
        }
        // The smoothed points are preferred over the raw ones when a smoother exists.
        val drawn = smoother?.points?.toList() ?: points
        val now = System.currentTimeMillis()
        // Send the smoothed points the room has not had yet.
        if (smoother != null) {
            for (i in sharedPoints until drawn.size) {
                batcher.add(drawn[i], now)?.let(live::broadcast)
            }
        }
        for (point in batcher.end(System.currentTimeMillis())) live.broadcast(point)
        val state = _uiState.value
        val stroke =
            Stroke(
                strokeId = liveStrokeId,
                authorUserId = authorUserId,
                authorDeviceId = authorDeviceId,
                tool = gestureTool,
                colorArgb = state.inkArgb,
                width = gestureWidth,
                points = drawn,
                brushVersion = Brushes.current(gestureTool).version,
            )
        _uiState.update {
            // The first mark of a fresh draft takes the live session and room; later marks keep
            // the ones the draft already has.
            val firstOfDraft = it.draft.pending.isEmpty() && it.draft.redoable.isEmpty()
            val session = if (firstOfDraft) live.sessionId.value else it.draft.liveSessionId
            val group = if (firstOfDraft) live.roomId.value else it.draft.roomId
            it.copy(draft = it.draft.add(stroke).copy(liveSessionId = session, roomId = group))
        }
        persist()
    }

    /** Abandon the gesture without turning it into a stroke. */
    fun cancelStroke() {
        if (offPage) {
            offPage = false
            return
        }
        setInProgress(emptyList())
        // Still notify, so anyone watching drops the live ink.
        for (point in batcher.cancel()) live.broadcast(point)
        // The eraser already took what it touched; keep it.
        if (gestureTool == Tool.ERASER) {
            stopHolding()
            _uiState.update { it.copy(draft = it.draft.endErase()) }
            persist()
        }
    }

    /** Takes back the last edit of the draft and tells the live session what changed. */
    fun undo() {
        if (uiState.value.posting) return
        val (before, after) = editDraft { it.undo() }
        sharePendingChange(before, after)
        persist()
    }

    /** Puts back the last edit taken back. */
    fun redo() {
        if (uiState.value.posting) return
        val (before, after) = editDraft { it.redo() }
        sharePendingChange(before, after)
        persist()
    }

    /** Clears the unsent work; a redo brings it back. */
    fun clear() {
        if (uiState.value.posting) return
        val (before, after) = editDraft { it.clearPending() }
        sharePendingChange(before, after)
        persist()
    }

    /** Erases at one movement sample and arms the hold there. */
    private fun eraseAt(point: NormalizedPoint) {
        lastErasePoint = point
        // A drag that moved on must start a fresh hold.
        holdAnchor?.let {
            if (!EraserLayers.stillAt(it, point)) stopHolding()
        }
        takeLayer(point, held = false)
        if (holdAnchor == null) holdAt(point)
    }

    /** Lifts repeatedly at this point, once every 300 ms, while the eraser stays there. */
    private fun holdAt(point: NormalizedPoint) {
        holdAnchor = point
        eraseHold?.cancel()
        eraseHold =
            viewModelScope.launch {
                while (true) {
                    delay(300L)
                    val at = lastErasePoint ?: return@launch
                    if (!EraserLayers.stillAt(holdAnchor ?: return@launch, at)) return@launch
                    takeLayer(at, held = true)
                }
            }
    }

    private fun stopHolding() {
        eraseHold?.cancel()
        eraseHold = null
        holdAnchor = null
    }

    /** Lifts the topmost mark under the eraser not yet seen under this gesture. */
    private fun takeLayer(
        point: NormalizedPoint,
        held: Boolean,
    ) {
        val state = _uiState.value
        val width = gestureWidth
        val aspect = state.draft.aspectRatio
        val own = marksOf(state.draft.pending, state.draft.pendingStickers, state.draft.pendingOrder)
        // Everyone else's adoptable marks share one stack with your own.
        val other = state.adoptable
        val (removed, next) =
            EraserLayers.take(own + other, uncovered, held) { mark ->
                when (mark) {
                    is Mark.Ink -> mark.stroke.touches(point, width)
                    is Mark.Image ->
                        if (mark.sticker.text != null) {
                            mark.sticker.covers(point, aspect, width / 2f)
                        } else {
                            // A picture sticker counts only where it is opaque, and not at all
                            // until its bitmap is loaded.
                            stickerBitmaps[mark.sticker.imageId]?.let {
                                opaqueAt(mark.sticker, it, point, width, aspect)
                            } == true
                        }
                }
            } ?: return
        uncovered += next.map { it.id }
        val theirIds = other.map { it.id }.toSet()
        // Your own mark is removed; another member's mark is only dismissed.
        val (before, after) =
            editDraft { draft ->
                if (removed.id in theirIds) draft.dismiss(setOf(removed.id)) else draft.removeMarks(setOf(removed.id))
            }
        sharePendingChange(before, after)
    }

    /** Decodes the picture stickers the eraser may test, so opaque pixels can be found. */
    private fun warmPictures() {
        val state = _uiState.value
        val wanted =
            (state.draft.pendingStickers + state.adoptable.stickers())
                .filter { it.text == null && it.hasImage && !stickerBitmaps.containsKey(it.imageId) }
        if (wanted.isEmpty()) return
        val paths = state.stickerPaths
        viewModelScope.launch { warmPictures(wanted, paths) }
    }

    /** Applies an edit to the draft and returns the draft before and after it, read in the same update. */
    private inline fun editDraft(change: (DrawingDraft) -> DrawingDraft): Pair<DrawingDraft, DrawingDraft> {
        var before = _uiState.value.draft
        var after = before
        _uiState.update {
            before = it.draft
            after = change(it.draft)
            it.copy(draft = after)
        }
        return before to after
    }

    override fun onCleared() {
        (liveNote?.noteId ?: joinedLiveNoteId)?.let { liveNotes.release(it, postedLiveNote) }
        // A new canvas holds its live note in liveNote, the id it was activated with; with
        // neither, an empty id is passed.
        live.deactivate((_uiState.value.note?.noteId ?: liveNote?.noteId).orEmpty(), _uiState.value.draft.hasUnsavedWork)
    }
}


/**
 * Where a sticker lands: the canvas centre when there's no selection,
 * otherwise the selection centre clamped so the sticker box stays
 * fully on the canvas.
 */
fun stickerCentre(
    selectionCentre: NormalizedPoint?,
    bitmapAspect: Float,
    canvasAspect: Float,
    width: Float = 0.4f,
): NormalizedPoint {
    if (selectionCentre == null) return NormalizedPoint(0.5f, 0.5f)
    val halfWidth = width / 2f
    // Converts the sticker height into canvas-height units: width 0.4, bitmapAspect 2,
    // canvasAspect 0.5 gives halfHeight 0.05.
    val halfHeight = (width / bitmapAspect) * canvasAspect / 2f
    // A box at least as large as the canvas is centred; above 0.5, coerceIn would get an empty
    // range and throw.
    fun clamp(
        value: Float,
        half: Float,
    ) = if (half >= 0.5f) 0.5f else value.coerceIn(half, 1f - half)
    return NormalizedPoint(
        clamp(selectionCentre.x, halfWidth),
        clamp(selectionCentre.y, halfHeight),
    )
}
