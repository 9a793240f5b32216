/*
 * Serializable device ID and name pair; decoding fails if either is absent, since neither has a
 * default.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateDeviceNameResponseDto(
    val deviceId: String,
    val name: String
)
