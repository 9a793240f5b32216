package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Body for peer-to-peer signaling.
 */
@Serializable
data class PostSignalRequestDto(
    val toDeviceId: String,
    val messageType: String,
    val payload: String,
)
