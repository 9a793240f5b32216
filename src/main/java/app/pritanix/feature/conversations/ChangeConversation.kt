package app.pritanix.feature.conversations

import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.error.AppResult
import kotlinx.coroutines.flow.update

/**
 * Runs one conversation change and publishes its outcome.
 *
 * Failure publishes a reason and, for an [optimistic] change, rolls the list
 * back to [before]. Success reloads the conversation list.
 */
private suspend fun HomeViewModel.runConversationChange(
    action: suspend () -> AppResult<Unit>,
    optimistic: Boolean,
    before: List<Conversation>,
) {
    val result = action()
    // On success activeFailure becomes null, so this also clears any earlier failure text, along
    // with loadFailure.
    _uiState.update {
        it.copy(
            loadFailure = null,
            conversations = if (optimistic && result is AppResult.Failure) before else it.conversations,
            activeFailure = (result as? AppResult.Failure)?.error?.let { error -> conversationErrorText(error) },
        )
    }
    // A failed reload after a successful change stays silent, and the list keeps any optimistic
    // edit.
    when (result) {
        is AppResult.Failure -> Unit
        is AppResult.Success -> when (val reload = conversationRepository.conversations()) {
            is AppResult.Success -> _uiState.update {
                it.copy(
                    conversations = orderedBy(reload.value, partnerUserId = it.partnerUserId),
                    loaded = true,
                )
            }
            is AppResult.Failure -> Unit
        }
    }
}
