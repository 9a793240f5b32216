/*
 * Serializable enrollment payload: installationId and identityPublicKey are required, while the
 * three nullable fields default to null when absent.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentRequestDto(
    val installationId: String,
    val identityPublicKey: String,
    val deviceName: String? = null,
    val displayName: String? = null,
    val fcmToken: String? = null,
)
