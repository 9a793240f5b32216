/*
 * Serializable record of one group invitation; missing conversationId or token fields decode as
 * empty strings.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupInvitationDto(
    val invitationId: String,
    val conversationId: String = "",
    val shortCode: String,
    val token: String = "",
    val url: String,
    val expiresAt: Long,
)
