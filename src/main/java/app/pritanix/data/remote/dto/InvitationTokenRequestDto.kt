/*
 * Wraps a single invitation token string in a serializable object.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InvitationTokenRequestDto(
    val token: String,
)
