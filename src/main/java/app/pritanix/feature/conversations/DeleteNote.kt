package app.pritanix.feature.conversations

import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.error.AppResult
import kotlinx.coroutines.flow.update

/**
 * Runs a note deletion and reconciles the screen: on success the note and its preview
 * leave the state, the widgets refresh and [onDeleted] is called; on failure an error
 * is surfaced instead.
 */
internal suspend fun ConversationViewModel.deleteNote(
    action: suspend () -> AppResult<Unit>,
    noteId: String,
    onDeleted: () -> Unit,
) {
    // A failed action leaves the notes, previews and widgets as they were; only the error text
    // changes.
    when (val result = action()) {
        is AppResult.Success -> {
            // The note and its preview are removed in one update, so no preview outlives its note;
            // an unknown id changes nothing.
            _uiState.update { state ->
                state.copy(notes = state.notes.filterNot { it.noteId == noteId }, previews = state.previews - noteId)
            }
            widgets.refresh(conversationId)
            // Runs only after state and widgets are updated, and never on failure.
            onDeleted()
        }
        is AppResult.Failure -> _uiState.update { it.copy(error = UiText.Res(R.string.conversation_error_delete_drawing)) }
    }
}
