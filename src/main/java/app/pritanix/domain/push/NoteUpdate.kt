package app.pritanix.domain.push

/** A note's latest event, with the sender's display name. */
data class NoteUpdate(
    val eventType: String,
    val conversationId: String,
    val noteId: String,
    val revisionId: String,
    val senderDisplayName: String,
)
