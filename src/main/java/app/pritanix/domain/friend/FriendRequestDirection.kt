/*
 * Marks a FriendRequest as received by the caller (INCOMING) or sent by them (OUTGOING).
 */
package app.pritanix.domain.friend

enum class FriendRequestDirection { INCOMING, OUTGOING }
