/*
 * Holds a revision's id, sequence number and content hash, with its downloadable parts in a map
 * keyed by string.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RevisionDownloadDto(
    val revisionId: String,
    val sequence: Int,
    val contentHash: String,
    val downloads: Map<String, RevisionDownloadPartDto>,
)
