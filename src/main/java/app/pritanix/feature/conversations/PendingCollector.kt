/*
 * Writes each received Boolean into the UI state's pending field, the same way the busy collector
 * does for its own separate field.
 */
package app.pritanix.feature.conversations

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class PendingCollector(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(pending: Boolean) {
        viewModel._uiState.update { it.copy(pending = pending) }
    }
}
