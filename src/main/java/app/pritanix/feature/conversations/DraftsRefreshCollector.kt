package app.pritanix.feature.conversations

import kotlinx.coroutines.flow.FlowCollector

private class DraftsRefreshCollector(private val viewModel: ConversationViewModel) :
    FlowCollector<Unit> {
    /**
     * The Unit value carries nothing, so every emission triggers the refresh.
     */
    override suspend fun emit(value: Unit) {
        viewModel.refreshDrafts()
        // Re-render every card's preview once the drafts are refreshed.
        viewModel.loadPreviews(viewModel._uiState.value.notes)
    }
}
