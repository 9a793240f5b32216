/*
 * Serializable summary of a live note: its id, who started it, and when.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveNoteSummaryDto(
    val noteId: String,
    val startedByUserId: String,
    val startedAt: Long,
)
