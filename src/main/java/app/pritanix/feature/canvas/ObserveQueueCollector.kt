package app.pritanix.feature.canvas

import app.pritanix.domain.outbox.PendingRevision
import app.pritanix.domain.outbox.PendingState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects the trail of your unsent revisions for this sheet. This is also where sends are
 * **acknowledged**: a revision that leaves the trail counts as settled, unless it was discarded
 * on purpose or left the trail as BLOCKED.
 */
internal class ObserveQueueCollector(
    private val model: CanvasViewModel,
) : FlowCollector<List<PendingRevision>> {
    /**
     * Compares against the previous trail still held in state, so this must run before queued is
     * replaced at the end.
     */
    override suspend fun emit(queued: List<PendingRevision>) {
        val gone = model._uiState.value.queued.filter { old ->
            queued.none { it.pendingId == old.pendingId }
        }
        if (gone.isNotEmpty()) {
            val discarded = gone.filter { model.discardedPendingIds.contains(it.pendingId) }
            // Ids of every row that left are dropped here, whether or not that row was discarded.
            model.discardedPendingIds.removeAll(gone.map { it.pendingId }.toSet())
            val acknowledged = gone
                .filterNot { row -> discarded.any { it.pendingId == row.pendingId } }
                .filter { it.state != PendingState.BLOCKED }
            model._uiState.update { s ->
                s.copy(settled = (s.settled + acknowledged).distinctBy { it.pendingId })
            }
        }
        model._uiState.update { it.copy(queued = queued) }
    }
}
