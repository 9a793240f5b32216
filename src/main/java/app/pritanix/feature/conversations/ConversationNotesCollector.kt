package app.pritanix.feature.conversations

import app.pritanix.domain.note.LiveNote
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Folds a snapshot of the conversation's live notes into screen state.
 */
internal class ConversationNotesCollector(private val viewModel: ConversationViewModel) : FlowCollector<List<LiveNote>> {
    override suspend fun emit(value: List<LiveNote>) {
        // Each snapshot replaces drawingNow wholesale, so an empty list clears them.
        viewModel._uiState.update { it.copy(drawingNow = value) }
    }
}
