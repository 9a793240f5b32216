/*
 * Enrollment result decoded by kotlinx.serialization: user id, display name, device id and
 * creation time.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentResponseDto(
    val userId: String,
    val displayName: String,
    val deviceId: String,
    val createdAt: Long,
)
