package app.pritanix.domain.invitation

/**
 * Outcome of `accept`. `effectiveType`/`downgraded`/`downgradeReason` tell
 * whether the relationship was created with a different type than requested.
 */
data class AcceptedInvitation(
    val relationshipId: String,
    val requestedType: RelationshipType,
    val effectiveType: RelationshipType,
    val downgraded: Boolean,
    val downgradeReason: String?,
    /** The DM conversation with the inviter, if one was opened. */
    val conversationId: String? = null,
    /** Who the inviter is. */
    val peerUserId: String,
    val peerDisplayName: String,
    /** The inviter already has a PARTNER. */
    val peerHasPartner: Boolean = false,
)
