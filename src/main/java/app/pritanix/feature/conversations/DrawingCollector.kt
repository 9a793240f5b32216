/*
 * Replaces the drawing map in the view model's UI state with each emitted map of live notes keyed
 * by string, keeping other fields.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.note.LiveNote
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class DrawingCollector(private val viewModel: HomeViewModel) : FlowCollector<Map<String, List<LiveNote>>> {
    override suspend fun emit(drawing: Map<String, List<LiveNote>>) {
        viewModel._uiState.update { it.copy(drawing = drawing) }
    }
}
