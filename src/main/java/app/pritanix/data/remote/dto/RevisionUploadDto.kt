/*
 * Serializable upload target: a URL, headers that default to empty, and a Long expiry.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RevisionUploadDto(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val expiresAt: Long,
)
