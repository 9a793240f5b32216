package app.pritanix.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The persisted lifecycle fields and shareable URL of an invitation. */
@Entity(tableName = "cached_invitations")
data class CachedInvitationEntity(
    @PrimaryKey val invitationId: String,
    val relationshipType: String,
    val expiresAt: Long,
    val revokedAt: Long?,
    val acceptanceCount: Int,
    /** The shareable invite URL. */
    val url: String?,
)
