package app.pritanix.domain.conversation

/** The latest note, at its current revision. */
data class LatestNote(val noteId: String, val revisionId: String, val updatedAt: Long)
