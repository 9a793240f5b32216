/*
 * Holds one media item's stored metadata: owner, MIME type, size, pixel dimensions, hash and
 * creation time.
 */
package app.pritanix.domain.media

data class MediaObject(
    val mediaId: String,
    val ownerUserId: String,
    val mimeType: String,
    val size: Long,
    val width: Int,
    val height: Int,
    val sha256: String,
    val createdAt: Long,
)
