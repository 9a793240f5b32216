/*
 * Serializable record for one entry of the device list.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only deviceId and createdAt are required; absent name, revokedAt or current decode as null, null
 * or false.
 */
@Serializable
data class DeviceSummaryDto(
    val deviceId: String,
    val name: String? = null,
    val createdAt: Long,
    val revokedAt: Long? = null,
    val current: Boolean = false,
)
