/*
 * Serializable friend-request result: only status and otherUserId are required, and the other
 * fields decode to null, an empty name or false when absent.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestResponseDto(
    val status: String,
    val requestId: String? = null,
    val otherUserId: String,
    val otherDisplayName: String = "",
    val alreadyFriends: Boolean = false,
    val relationshipId: String? = null,
    val relationshipType: String? = null
)
