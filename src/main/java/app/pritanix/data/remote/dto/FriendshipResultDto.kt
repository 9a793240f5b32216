package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

// ── Friendship DTOs ───────────────────────────────────────────────────────────

@Serializable
data class FriendshipResultDto(
    val status: String,
    val alreadyFriends: Boolean = false,
    val otherUserId: String,
    val otherDisplayName: String = "",
    val relationshipId: String? = null,
    val relationshipType: String? = null
)
