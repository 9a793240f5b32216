/*
 * Serializable record of one message: sender device, message type, string payload, and creation
 * and expiry times.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignalDto(
    val messageId: String,
    val fromDeviceId: String,
    val messageType: String,
    val payload: String,
    val createdAt: Long,
    val expiresAt: Long
)
