/*
 * Immutable invitation preview carrying three separate boolean flags; avatarMediaId is the only
 * nullable field and defaults to null.
 */
package app.pritanix.domain.group

data class GroupInvitationPreview(
    val invitationId: String,
    val conversationId: String,
    val name: String,
    val ownerUserId: String,
    val memberCount: Int,
    val expiresAt: Long,
    val alreadyMember: Boolean,
    val removed: Boolean,
    val full: Boolean,
    val avatarMediaId: String? = null,
)
