/*
 * Serializable metadata for one media object: owner, type, size, pixel dimensions, digest and
 * creation time.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MediaObjectDto(
    val mediaId: String,
    val ownerUserId: String,
    val mediaType: String,
    val mimeType: String,
    val size: Long,
    val width: Int,
    val height: Int,
    val sha256: String,
    val createdAt: Long
)
