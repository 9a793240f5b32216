/*
 * Room row caching one note per noteId, holding its conversation, creator, optional background
 * media or colour, and current revision pointer.
 */
package app.pritanix.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexes on conversationId and updatedAt speed queries that filter or sort on those columns.
 */
@Entity(tableName = "cached_notes", indices = [Index("conversationId"), Index("updatedAt")])
data class CachedNoteEntity(
    @PrimaryKey val noteId: String,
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
