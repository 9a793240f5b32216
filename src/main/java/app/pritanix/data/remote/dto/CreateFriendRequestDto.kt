package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

// ── Friend DTOs ──

@Serializable
data class CreateFriendRequestDto(
    val userId: String
)
