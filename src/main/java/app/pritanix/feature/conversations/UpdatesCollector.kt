package app.pritanix.feature.conversations

import app.pritanix.domain.push.NoteUpdate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class UpdatesCollector(private val viewModel: ConversationViewModel) :
    FlowCollector<Map<String, NoteUpdate>> {
    override suspend fun emit(updates: Map<String, NoteUpdate>) {
        // The updates may belong to other conversations; handle only this one's.
        val mine = updates.values.filter { it.conversationId == viewModel.conversationId }
        // Emissions with nothing for this conversation leave the state untouched, and incomingUpdate
        // keeps its previous value.
        if (mine.isEmpty()) return

        // Deleted notes leave the screen together with their previews.
        val gone =
            mine
                .filter { it.eventType == "NOTE_DELETED" }
                .mapTo(mutableSetOf()) { it.noteId }
        val delivered =
            mine
                .filter { it.eventType == "NOTE_DELIVERED" }
                .map { it.noteId }

        // The first update that is not a deletion, delivery or revision removal.
        val handled =
            mine.firstOrNull {
                // This uses the same three-type exclusion as the drafts filter below, and the two
                // must stay in step.
                it.eventType != "NOTE_DELETED" && it.eventType != "NOTE_DELIVERED" &&
                    it.eventType != "REVISION_REMOVED"
            }

        // incomingUpdate is overwritten on every relevant emission and becomes null when only
        // deletions, deliveries or removals arrived.
        viewModel._uiState.update { prev ->
            prev.copy(
                notes = prev.notes.filterNot { it.noteId in gone },
                previews = prev.previews - gone,
                incomingUpdate = handled
            )
        }
        gone.forEach { viewModel.noteUpdates.dismiss(it) }
        // Notes whose revision was removed are dismissed as well.
        mine.filter { it.eventType == "REVISION_REMOVED" }
            .forEach { viewModel.noteUpdates.dismiss(it.noteId) }
        delivered.forEach { viewModel.noteUpdates.dismiss(it) }

        // Deliveries alone only need the cache re-read.
        if (mine.all { it.eventType == "NOTE_DELIVERED" }) {
            // A batch made only of deliveries skips refreshNow and the draft drop. Any other type
            // mixed in falls through.
            viewModel.refreshFromCache()
            return
        }

        viewModel.refreshNow(false, null)

        // Drop the drafts of the notes touched by the remaining updates.
        viewModel.dropDraftsFor(
            mine.filter {
                it.eventType != "NOTE_DELETED" && it.eventType != "NOTE_DELIVERED" &&
                    it.eventType != "REVISION_REMOVED"
            }
                .map { it.noteId }
        )
    }
}
