/*
 * Holds one note's data in a form kotlinx.serialization can convert, including an optional live
 * state.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails if currentSequence, createdAt or updatedAt is missing; fields with defaults may
 * be left out and become null.
 */
@Serializable
data class NoteDto(
    val noteId: String,
    val conversationId: String,
    val creatorUserId: String,
    val backgroundMediaId: String? = null,
    val backgroundColor: Int? = null,
    val currentRevisionId: String? = null,
    val currentSequence: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val live: LiveNoteStateDto? = null
)
