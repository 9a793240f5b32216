package app.pritanix.domain.invitation

/**
 * What resolving a token tells you *before* accepting, including the
 * inviter's display name.
 */
data class InvitationPreview(
    val invitationId: String,
    val relationshipType: RelationshipType,
    val expiresAt: Long,
    val inviterUserId: String,
    val inviterDisplayName: String,
    val isSelfInvite: Boolean,
    val existingRelationshipType: RelationshipType?,
)
