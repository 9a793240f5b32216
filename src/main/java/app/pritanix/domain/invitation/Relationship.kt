package app.pritanix.domain.invitation

/**
 * A confirmed relationship with another user. `peerDisplayName` is the other user's
 * display name.
 */
data class Relationship(
    val relationshipId: String,
    val type: RelationshipType,
    val createdAt: Long,
    val peerUserId: String,
    val peerDisplayName: String,
    /**
     * Whether the PEER has a partner of their own. Defaults to false when not known.
     */
    val peerHasPartner: Boolean = false,
)
