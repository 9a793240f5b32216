package app.pritanix.domain.note

/**
 * Records which user started a live note in a conversation, and when.
 */
data class LiveNote(
    val noteId: String,
    val conversationId: String,
    val startedByUserId: String,
    val startedAt: Long,
)
