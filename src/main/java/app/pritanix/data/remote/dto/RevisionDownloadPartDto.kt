/*
 * Describes one downloadable part as a URL plus an expiry value held as a Long.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RevisionDownloadPartDto(
    val url: String,
    val expiresAt: Long,
)
