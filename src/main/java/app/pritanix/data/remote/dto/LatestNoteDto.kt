/*
 * Holds a note's identifier, revision identifier and update time as a kotlinx.serialization data
 * class.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LatestNoteDto(
    val noteId: String,
    val revisionId: String,
    val updatedAt: Long,
)
