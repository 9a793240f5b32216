package app.pritanix.data.local.entity

/**
 * cachedAt is when this local copy was written; createdAt and updatedAt describe the note itself.
 */
data class CachedNoteEntity(
    val noteId: String,
    val conversationId: String,
    val creatorUserId: String,
    val backgroundMediaId: String?,
    val backgroundColor: Int?,
    val currentRevisionId: String?,
    val currentSequence: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val cachedAt: Long,
)
