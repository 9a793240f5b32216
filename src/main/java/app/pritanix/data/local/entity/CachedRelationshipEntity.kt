/*
 * Relationship record flattened with the peer's id, display name and partner flag.
 */
package app.pritanix.data.local.entity

data class CachedRelationshipEntity(
    val relationshipId: String,
    val type: String,
    val createdAt: Long,
    val peerUserId: String,
    val peerDisplayName: String,
    val peerHasPartner: Boolean,
)
