/*
 * Serializable reply to accepting an invitation, carrying requested and effective types, a
 * downgrade flag with optional reason, an optional conversation id, and the peer.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AcceptInvitationResponseDto(
    val relationshipId: String,
    val requestedType: String,
    val effectiveType: String,
    val downgraded: Boolean,
    val downgradeReason: String? = null,
    val conversationId: String? = null,
    val peer: AcceptPeerDto
)
