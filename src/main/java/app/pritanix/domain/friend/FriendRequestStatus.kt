package app.pritanix.domain.friend

/** Lifecycle state of a friend request. */
enum class FriendRequestStatus { PENDING, ACCEPTED, DECLINED, CANCELLED }
