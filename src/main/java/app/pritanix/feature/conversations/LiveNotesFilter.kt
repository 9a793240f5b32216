package app.pritanix.feature.conversations

import app.pritanix.domain.note.LiveNote

/** The conversation's live notes, leaving out those the current user started. */
internal fun liveNotesFor(
    drawing: Map<String, List<LiveNote>>,
    state: ConversationUiState,
    conversationId: String,
): List<LiveNote> =
    drawing[conversationId].orEmpty().filter { it.startedByUserId != state.currentUserId }
