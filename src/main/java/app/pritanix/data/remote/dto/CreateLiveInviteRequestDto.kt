/*
 * Request body for creating a live invite around a note and an offer.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateLiveInviteRequestDto(
    val roomId: String? = null,
    val noteId: String,
    val offer: String,
    val candidates: List<String> = emptyList(),
    val toDeviceId: String? = null
)
