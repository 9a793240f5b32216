package app.pritanix.data.local.entity

import androidx.room.Entity

/** Cached roster row, scoped by conversation and user. */
@Entity(
    tableName = "cached_group_members",
    primaryKeys = ["conversationId", "userId"],
)
/**
 * A user may appear in many conversations, but only once per conversation.
 */
data class CachedGroupMemberEntity(
    val conversationId: String,
    val userId: String,
    val displayName: String,
    val role: String,
    val joinedAt: Long,
)
