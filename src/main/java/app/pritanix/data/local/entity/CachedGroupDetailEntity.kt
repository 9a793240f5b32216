package app.pritanix.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cached group detail fields. */
@Entity(tableName = "cached_group_details")
data class CachedGroupDetailEntity(
    @PrimaryKey val conversationId: String,
    val name: String,
    val ownerUserId: String,
    val membershipVersion: Int,
    val memberCount: Int,
    val myRole: String,
    val accessible: Boolean,
    val refreshedAt: Long,
)
