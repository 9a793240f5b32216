/*
 * Serializable data class holding an optional note id and an optional expiry in seconds.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateLiveSessionRequestDto(
    val noteId: String? = null,
    val expiresInSeconds: Int? = null
)
