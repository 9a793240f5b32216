package app.pritanix.domain.invitation

/** A created invitation. [url] is the full shareable link. */
data class Invitation(
    val invitationId: String,
    val relationshipType: RelationshipType,
    val url: String,
    val expiresAt: Long,
)
