package app.pritanix.feature.conversations

import app.pritanix.domain.outbox.PendingRevision
import app.pritanix.domain.outbox.PendingState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RevisionRowsCollector(private val viewModel: ConversationViewModel) :
    FlowCollector<List<PendingRevision>> {
    override suspend fun emit(value: List<PendingRevision>) {
        // Both fields are rebuilt from the whole list on each emission: revisions on notes a, a, b
        // give pendingByNote {a=2, b=1}, and an empty list clears both.
        viewModel._uiState.update { prev ->
            prev.copy(
                pendingByNote = value.groupingBy { it.noteId }.eachCount(),
                blockedNotes = value.filter { it.state == PendingState.BLOCKED }
                    .map { it.noteId }.toSet()
            )
        }
        // Re-render the card previews so they pick up the pending revisions.
        viewModel.loadPreviews(viewModel._uiState.value.notes)
    }
}
