/*
 * Holds a serializable preview of a group invitation: its identifiers, owner, member count, expiry
 * and status flags.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only membershipVersion and avatarMediaId have defaults, so only they may be missing when
 * decoding.
 */
@Serializable
data class GroupInvitationPreviewDto(
    val invitationId: String,
    val conversationId: String,
    val name: String,
    val ownerUserId: String,
    val membershipVersion: Int = 1,
    val memberCount: Int,
    val expiresAt: Long,
    val alreadyMember: Boolean,
    val removed: Boolean,
    val full: Boolean,
    val avatarMediaId: String? = null
)
