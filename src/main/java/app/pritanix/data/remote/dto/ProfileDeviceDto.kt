/*
 * Serializable device entry that reports whether an FCM token exists, not the token itself.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfileDeviceDto(
    val deviceId: String,
    val hasFcmToken: Boolean,
)
