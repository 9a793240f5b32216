/*
 * Serializable user profile; missing avatar fields decode as null and 0, while the device entry is
 * required.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfileDto(
    val userId: String,
    val displayName: String,
    val avatarMediaId: String? = null,
    val avatarVersion: Int = 0,
    val device: ProfileDeviceDto,
)
