/*
 * Serializable upload reply with media ID, URL, token and expiry; headers decode to an empty map
 * when absent.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateUploadResponseDto(
    val mediaId: String,
    val uploadUrl: String,
    val uploadHeaders: Map<String, String> = emptyMap(),
    val expiresAt: Long,
    val uploadToken: String
)
