/*
 * Serializable profile-update response; a missing avatarMediaId decodes as null and a missing
 * avatarVersion as 0.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileResponseDto(
    val userId: String,
    val displayName: String,
    val avatarMediaId: String? = null,
    val avatarVersion: Int = 0,
)
