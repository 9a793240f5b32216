package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.note.NoteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CanvasViewModel(
    private val noteRepository: NoteRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CanvasUiState())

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
            if (state.loaded) state else state.copy(path = path)
        }
    }
}
