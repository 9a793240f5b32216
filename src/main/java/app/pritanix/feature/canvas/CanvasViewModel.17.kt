package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import app.pritanix.core.R as NibiR
import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.photo.CanvasBackground
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CanvasViewModel(
    internal val draftRepository: DrawingDraftRepository,
    internal val noteRepository: NoteRepository,
    internal val live: LiveCanvasSession,
    private val conversations: ConversationRepository,
) : ViewModel() {

    internal val _uiState = MutableStateFlow(CanvasUiState())
    /**
     * This must be assigned before a draft is committed or undone. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var draftKey: String

    /**
     * "unknown" marks an author who is not yet known. The live session is skipped until both ids
     * are replaced.
     */
    private var authorUserId: String = "unknown"
    private var authorDeviceId: String = "unknown"

    /**
     * Peer's user id for posts opened without a conversation id; the thread is
     * resolved the first time a draft is committed.
     */
    private var peerUserId: String? = null

    /** True when the most recent resolution created a new thread; drives undo. */
    internal var createdConversationForPost: Boolean = false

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
                        isPosting = false,
                        transientBanner = UiText.Res(NibiR.string.canvas_photo_send_failed),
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
                        isAuthor = true,
                    )
                }
                observeQueue(note.noteId)
                observeRemoteUpdates(note.noteId)
                persist()
                // The live session only starts once the author is known.
                if (authorUserId != "unknown") {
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
                        isPosting = false,
                        transientBanner = UiText.Res(NibiR.string.canvas_note_create_failed),
                    )
                }
                null
            }
        }
    }

    private suspend fun resolvePeerConversation(): String? {
        val peer = peerUserId ?: run {
            _uiState.update {
                it.copy(isPosting = false, transientBanner = UiText.Res(NibiR.string.canvas_queue_failed))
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
                    it.copy(isPosting = false, transientBanner = UiText.Res(NibiR.string.canvas_queue_failed))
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
                isAuthor = false,
            )
        }
    }

}
