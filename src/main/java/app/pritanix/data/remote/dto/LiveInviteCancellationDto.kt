/*
 * Serializable invite cancellation record; cancelled defaults to false when the field is omitted.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveInviteCancellationDto(
    val inviteId: String,
    val status: String,
    val cancelled: Boolean = false
)
