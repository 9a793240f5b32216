package app.pritanix.domain.friend

/** A friend request with the other party resolved to a display name. */
data class FriendRequest(
    val requestId: String,
    val direction: FriendRequestDirection,
    val status: FriendRequestStatus,
    val otherUserId: String,
    val otherDisplayName: String,
)
