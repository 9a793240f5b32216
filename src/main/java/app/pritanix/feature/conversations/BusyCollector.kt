/*
 * Writes each received Boolean into the shared UI state's busy field, using an atomic update that
 * keeps all other fields.
 */
package app.pritanix.feature.conversations

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class BusyCollector(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(pending: Boolean) {
        viewModel._uiState.update { it.copy(busy = pending) }
    }
}
