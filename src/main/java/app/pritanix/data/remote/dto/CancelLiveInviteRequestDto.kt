/*
 * Serializable request body for cancelling a live invite, with reason defaulting to "aborted".
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CancelLiveInviteRequestDto(
    val reason: String = "aborted"
)
