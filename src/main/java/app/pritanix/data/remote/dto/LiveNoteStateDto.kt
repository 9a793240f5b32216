/*
 * Serializable state of a live note: its starter, start time, and an ended flag that defaults to
 * false when absent.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveNoteStateDto(
    val startedByUserId: String,
    val startedAt: Long,
    val ended: Boolean = false,
)
