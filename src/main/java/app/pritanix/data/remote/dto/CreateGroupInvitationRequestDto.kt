/*
 * Serializable request body for creating a group invitation; the expiry in seconds is optional and
 * null by default.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupInvitationRequestDto(
    val expiresInSeconds: Int? = null,
)
