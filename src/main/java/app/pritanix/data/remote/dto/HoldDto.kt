package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/** Wire DTO for a hold row. */
@Serializable
data class HoldDto(
    val noteId: String,
    val expiresAt: Long,
)
