/*
 * Holds one note revision for kotlinx serialization: its sequence and base sequence, author,
 * optional live session and room, and content hash.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then become null or zero.
 */
@Serializable
data class RevisionDto(
    val revisionId: String,
    val noteId: String,
    val sequence: Int,
    val baseSequence: Int,
    val authorUserId: String,
    val authorDeviceId: String,
    val liveSessionId: String? = null,
    val roomId: String? = null,
    val contentHash: String,
    val stickerCount: Int = 0,
    val createdAt: Long,
)
