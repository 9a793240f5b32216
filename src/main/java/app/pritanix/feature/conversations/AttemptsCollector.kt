package app.pritanix.feature.conversations

import app.pritanix.domain.note.NewNotePost
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class AttemptsCollector(
    private val before: Ref.ObjectRef<Map<String, NewNotePost>>,
    private val viewModel: ConversationViewModel
) :
    FlowCollector<Map<String, NewNotePost>> {
    override suspend fun emit(value: Map<String, NewNotePost>) {
        // Keys present before but absent now are finished attempts. {x, y} followed by {y, z}
        // gives {x}, and new keys alone count as running.
        val finished = before.element.keys - value.keys
        // Stored first, so the next emission compares against this map.
        before.element = value
        if (finished.isNotEmpty()) {
            // At least one attempt finished: reload from the cache.
            viewModel.refreshFromCache()
        } else {
            // Attempts are still running: refresh the drafts only.
            viewModel.refreshDrafts()
        }
    }
}
