/*
 * Serializable download link for one media item, with its expiry, digest, MIME type and size.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MediaDownloadDto(
    val mediaId: String,
    val url: String,
    val expiresAt: Long,
    val sha256: String,
    val mimeType: String,
    val size: Long
)
