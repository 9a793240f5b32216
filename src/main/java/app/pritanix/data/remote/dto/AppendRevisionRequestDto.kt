package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Null optional fields are left out of the JSON unless the encoder writes defaults.
 */
@Serializable
data class AppendRevisionRequestDto(
    val uploadToken: String,
    val baseSequence: Int,
    val contentHash: String,
    val liveSessionId: String? = null,
    /** Room this revision belongs to, if any. */
    val roomId: String? = null,
    /** User ids that collaborated on this revision, if any. */
    val contributorUserIds: List<String>? = null
)
