/*
 * Describes the reply to an invitation creation; decoding fails if any of these five fields is
 * missing.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateInvitationResponseDto(
    val invitationId: String,
    val relationshipType: String,
    val token: String,
    val url: String,
    val expiresAt: Long,
)
