package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.outbox.OutboxRepository
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.PhotoRepository
import app.pritanix.domain.push.NoteUpdateBus
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

@HiltViewModel
class CanvasViewModel @Inject constructor(
    private val notes: NoteRepository,
    private val geometry: StrokeGeometry,
    private val outbox: OutboxRepository,
    private val photoRepository: PhotoRepository,
    private val noteUpdates: NoteUpdateBus,
    private val credentials: CredentialStore,
    private val ownStatus: OwnStatusRepository,
    private val conversations: ConversationRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CanvasUiState())
    val uiState: StateFlow<CanvasUiState> = _uiState

    // The note currently open.
    private var activeNote: Note? = null

    // Set once the user picks an ink by hand; the paper then no longer chooses it.
    private var userChoseInk = false

    // The two long-lived collectors; each is cancelled before it is rebound.
    private var queueObservation: Job? = null
    private var updateObservation: Job? = null

    private suspend fun memberNames(conversationId: String): Map<String, String> {
        // The cache is tried first and the live fetch only when it fails. If both fail, the result
        // is an empty map.
        val members = (conversations.cachedConversations() as? AppResult.Success)?.value
            ?: (conversations.conversations() as? AppResult.Success)?.value
        // An unknown conversation gives an empty map. With a repeated userId, the last display
        // name wins.
        return members.orEmpty().firstOrNull { it.conversationId == conversationId }
            ?.members.orEmpty().associate { it.userId to it.displayName }
    }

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
        // A colour background sets the path to null, clearing any path left from an earlier photo.
        // Ink is picked after this so it reads the new path.
        _uiState.update { it.copy(backgroundPath = path) }
        inkForPaper()
    }

    /**
     * Sets the default Paper Ink for what the pen draws on, unless the user has chosen the
     * colour by hand.
     */
    private suspend fun inkForPaper() {
        // Checked first so a hand-picked ink never triggers a photo read.
        if (userChoseInk) return
        val draft = _uiState.value
        val luminance = when (val background = draft.draft.background) {
            is CanvasBackground.Colour -> paperLuminance(background.argb)
            is CanvasBackground.Photo -> {
                // Sample the photo's colours; a missing path or a failed read keeps the ink as it
                // is rather than guessing a contrast for a paper we could not see.
                val path = draft.backgroundPath ?: return
                // Reading the photo's colours runs off the main thread.
                withContext(Dispatchers.Default) { inkForPaperLuminance(path) } ?: return
            }
            else -> paperLuminance(null)
        }
        // The user may have picked an ink while the photo was being read; do not trample that.
        if (userChoseInk) return
        _uiState.update { it.copy(penArgb = inkFor(luminance)) }
    }

    /** Follows pushed updates for the open note. */
    private fun observeRemoteUpdates(noteId: String) {
        // Cancel the earlier collector first, or two of them would keep writing into the same
        // state after a note switch.
        updateObservation?.cancel()
        updateObservation = viewModelScope.launch {
            noteUpdates.updates.collect { updates ->
                val update = updates.values.firstOrNull { it.localNoteId == noteId } ?: return@collect
                // Refresh before reading so that first() sees the pushed revision rather than the
                // stored one.
                notes.refreshNote(update.localNoteId)
                val note = (notes.observeNote(noteId).first() as? AppResult.Success)
                    ?.value ?: return@collect
                // Kept current even when the screen keeps the draft, so the queue collector picks
                // up the newest displayed revision.
                activeNote = note
                _uiState.update { draft ->
                    if (draft.openRevisionId != null || draft.isDirty) {
                        // A local edit or a browse governs the screen here, so only flag the
                        // fresh revision instead of swapping it in.
                        draft.copy(newerRevisionAvailable = true)
                    } else {
                        // newerRevisionAvailable comes from the note itself, so it clears when
                        // nothing newer remains.
                        draft.copy(
                            note = note, draft = note.revision,
                            isCurrent = true, newerRevisionAvailable = note.hasNewerRevision
                        )
                    }
                }
            }
        }
    }

    /** Keeps the displayed strokes current as the pending revisions of the note change. */
    private fun observeQueue(noteId: String) {
        queueObservation?.cancel()
        queueObservation = viewModelScope.launch {
            outbox.pendingFor(noteId).collect { pending ->
                val own = credentials.session()?.userId
                _uiState.update { draft ->
                    // Resolve the open revision tree against the fresh queue, then draw the
                    // strokes of the path that ends at the shown revision.
                    val tree = NotePagePayloadReconciler.withLocalQueue(
                        serverRevisions = draft.serverRevisions,
                        pending = pending,
                        ownUserId = own,
                    )
                    // Follow the revision the user is looking at, not the branch's newest, so a
                    // stitch from another member does not pull a reader out of an older revision.
                    val shownId = draft.openRevisionId
                        ?: activeNote?.displayedRevisionId
                        ?: return@collect
                    // While browsing, the draft's strokes are the base. Otherwise the base is the
                    // note's stored strokes, because the draft already carries the queue merged on
                    // the last emission.
                    val base = if (draft.openRevisionId != null) draft.draft.strokes
                        else activeNote?.revision?.strokes.orEmpty()
                    val merged = tree.displayedStrokes(
                        shownId,
                        base,
                        resolve = { geometry.canonicalize(it, draft.draft).data },
                    )
                    draft.copy(
                        serverRevisions = tree,
                        draft = draft.draft.withStrokes(merged),
                        unsavedStitchCount = pending.count { it.isStitch },
                    )
                }
            }
        }
    }

    /**
     * Only the strokes change. Every other field is copied by hand, so a field added to
     * ExportedEditState must be listed here too.
     */
    private fun ExportedEditState.withStrokes(strokes: List<Stroke>): ExportedEditState =
        ExportedEditState(
            revisionId = revisionId,
            noteId = noteId,
            parentRevisionId = parentRevisionId,
            strokes = strokes,
            physicalInk = physicalInk,
            baseSize = baseSize,
            background = background,
            clientUpdatedAt = clientUpdatedAt,
        )
}
