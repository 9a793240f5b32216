/*
 * Wraps the serializable list of device summaries for kotlinx.serialization encoding and decoding.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceListDto(
    val devices: List<DeviceSummaryDto>,
)
