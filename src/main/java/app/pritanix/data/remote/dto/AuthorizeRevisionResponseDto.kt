package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Response containing the revision id, the uploads by key, and an upload token.
 */
@Serializable
data class AuthorizeRevisionResponseDto(
    val revisionId: String,
    val uploads: Map<String, RevisionUploadDto>,
    val uploadToken: String,
)
