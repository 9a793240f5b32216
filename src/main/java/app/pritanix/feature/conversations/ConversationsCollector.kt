/*
 * Stores each cached conversation list in the UI state, ordered by the view model against the
 * partner user id, marks conversations as loaded, then triggers a picture refresh.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.conversation.Conversation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ConversationsCollector(private val viewModel: HomeViewModel) : FlowCollector<List<Conversation>> {
    override suspend fun emit(cached: List<Conversation>) {
        // The partner id is read from the same snapshot being copied, so if the update retries, it
        // orders the list against the current value.
        viewModel._uiState.update { it.copy(conversations = viewModel.orderedBy(cached, it.partnerUserId), conversationsLoaded = true) }
        viewModel.refreshPictures()
    }
}
