package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Revision parts sent to request authorization for a revision upload.
 */
@Serializable
data class AuthorizeRevisionRequestDto(
    val delta: RevisionPartRequestDto,
    val overlay: RevisionPartRequestDto,
    val composite: RevisionPartRequestDto,
    val stickers: List<RevisionPartRequestDto> = emptyList(),
)
