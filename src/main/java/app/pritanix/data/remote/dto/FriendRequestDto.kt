/*
 * Serializable friend request record; decoding fails unless every field except otherDisplayName,
 * which has a default, is present.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestDto(
    val requestId: String,
    val direction: String,
    val status: String,
    val otherUserId: String,
    val otherDisplayName: String = "",
)
