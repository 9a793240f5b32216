/*
 * Adopts the partner slot each time a true signal arrives, passing the current UI state; false
 * signals do nothing.
 */
package app.pritanix.feature.conversations

import kotlinx.coroutines.flow.FlowCollector

private class PartnerReadyCollector(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(ready: Boolean) {
        if (ready) viewModel.adoptPartnerSlot(viewModel._uiState.value)
    }
}
