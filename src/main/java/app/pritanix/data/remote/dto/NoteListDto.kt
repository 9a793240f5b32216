/*
 * Serializable list of notes; a missing notes field decodes as an empty list.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class NoteListDto(val notes: List<NoteDto> = emptyList())
