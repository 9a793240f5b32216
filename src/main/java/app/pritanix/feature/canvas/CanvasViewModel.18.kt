package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.note.rebasedOn
import app.pritanix.domain.outbox.OutboxRepository
import app.pritanix.domain.photo.CanvasPhoto
import app.pritanix.domain.photo.PhotoRepository
import app.pritanix.domain.push.NoteUpdateBus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CanvasViewModel(
    private val photoRepository: PhotoRepository,
    internal val noteRepository: NoteRepository,
    internal val outbox: OutboxRepository,
    private val media: MediaRepository,
    internal val noteUpdates: NoteUpdateBus,
    internal val _uiState: MutableStateFlow<CanvasUiState>,
) : ViewModel() {

    private var authorUserId: String? = null

    /** The revision the viewer declined to apply. */
    internal var declinedRevisionId: String? = null

    internal val discardedPendingIds = mutableSetOf<String>()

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
                    isOwner = reconstructed.note.creatorUserId == authorUserId,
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

}
