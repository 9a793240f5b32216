/*
 * Serializable request body carrying a messaging token that callers must pass explicitly, even
 * when null.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFcmTokenRequestDto(
    val fcmToken: String?,
)
