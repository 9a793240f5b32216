/*
 * Refreshes conversations after a push. It skips events with a blank conversation id and caps the
 * fetch at eight seconds, discarding a timeout or a thrown error.
 */
@file:JvmName("NibiMessagingServiceKt")

package app.pritanix.data.push

import app.pritanix.domain.conversation.ConversationRepository
import kotlinx.coroutines.withTimeoutOrNull

/** Overall budget for a push-triggered catch-up. */
private const val PUSH_SYNC_BUDGET_MILLIS = 8000L

suspend fun refreshConversationsForNote(
    event: NoteEvent,
    conversations: ConversationRepository,
) {
    if (event.conversationId.isBlank()) return
    runCatching { withTimeoutOrNull(PUSH_SYNC_BUDGET_MILLIS) { conversations.conversations() } }
}
