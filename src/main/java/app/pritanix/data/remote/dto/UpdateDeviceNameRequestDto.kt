/*
 * Serializable holder for one device name string, encoded under the property name deviceName.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateDeviceNameRequestDto(
    val deviceName: String
)
