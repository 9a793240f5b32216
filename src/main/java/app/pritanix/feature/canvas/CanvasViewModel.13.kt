package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.valueOrNull
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.outbox.OutboxRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CanvasViewModel(
    private val noteRepository: NoteRepository,
    private val draftRepository: DrawingDraftRepository,
    private val identityRepository: IdentityRepository,
    private val liveNotes: LiveNotes,
    private val outbox: OutboxRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CanvasUiState())
    private var joinedLiveNoteId: String? = null
    private var draftKey: String? = null
    private var authorUserId: String? = null
    private var authorDeviceId: String? = null

    private companion object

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
                _uiState.update { it.copy(queuedEdits = queuedBefore) }
            }
            val cached = noteRepository.cachedReconstruct(noteId)
            // A cached copy ends the load here, so the fresh fetch is skipped and no live session
            // is joined on this path.
            if (cached is AppResult.Success) {
                // The user id comes from the profile read above, not from authorUserId.
                applyNoteContent(cached.value, restored, profile?.userId)
                return@launch
            }
            when (val content = noteRepository.reconstruct(noteId)) {
                is AppResult.Success -> {
                    applyNoteContent(content.value, restored, profile?.userId)
                    // A live note is joined unless its session has ended.
                    val live = content.value.note.live
                    if (live != null) {
                        // Recorded even for an ended session, so the note still counts as joined.
                        joinedLiveNoteId = noteId
                        if (live.ended) liveNoteEnded(noteId) else {
                            liveNotes.hold(noteId)
                            keepHolding(noteId)
                        }
                    }
                }
                is AppResult.Failure -> {
                    // The preview is checked when the failure lands, so a preview that has not
                    // arrived yet counts as none.
                    _uiState.update {
                        it.copy(
                            loadFailed = true,
                            // With a preview on screen, only the preview is offered.
                            error = UiText.Res(
                                if (it.openingPreview != null) R.string.canvas_open_preview_only
                                else R.string.canvas_open_failed,
                            ),
                        )
                    }
                }
            }
        }
    }
}
