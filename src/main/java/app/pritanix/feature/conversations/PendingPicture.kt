package app.pritanix.feature.conversations

/** A note's picture that is still pending, with its image path and update time. */
data class PendingPicture(val noteId: String, val path: String, val updatedAt: Long)
