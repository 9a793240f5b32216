package app.pritanix.domain.friend

/** Shared accept/already-friends shape. */
data class FriendshipResult(
    val alreadyFriends: Boolean,
    val otherUserId: String,
    val otherDisplayName: String,
)
