package app.pritanix.domain.invitation

/** The creator's outstanding invitations list. */
data class InvitationSummary(
    val invitationId: String,
    val relationshipType: RelationshipType,
    val expiresAt: Long,
    val revokedAt: Long?,
    val acceptanceCount: Int,
    val active: Boolean,
    /** Full share link, if known. */
    val url: String? = null,
)
