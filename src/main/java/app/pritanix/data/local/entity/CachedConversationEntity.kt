package app.pritanix.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached conversation summary. */
@Entity(tableName = "cached_conversations")
data class CachedConversationEntity(
    @PrimaryKey val conversationId: String,
    val type: String,
    val createdAt: Long,
    val updatedAt: Long,
    val membersJson: String, // members serialized as JSON
    val cachedAt: Long,
    val name: String? = null,
    val ownerUserId: String? = null,
    val membershipVersion: Int = 1,
    val inaccessible: Boolean = false,
    /** Fields of the latest note, kept on the conversation row. */
    val latestNoteId: String? = null,
    val latestRevisionId: String? = null,
    val latestNoteAt: Long? = null,
)
