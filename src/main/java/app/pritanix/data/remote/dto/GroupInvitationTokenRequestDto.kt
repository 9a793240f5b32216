/*
 * Holds one required token string for kotlinx serialization.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupInvitationTokenRequestDto(
    val token: String,
)
