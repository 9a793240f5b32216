/*
 * Serializable data class with three optional fields, each defaulting to null.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateNoteRequestDto(
    val backgroundMediaId: String? = null,
    val backgroundColor: Int? = null,
    val live: Boolean? = null
)
