package app.pritanix.domain.live

/**
 * One incoming live-session invite; [expiresAtMillis] is when it expires.
 */
data class PendingLiveInvite(
    val inviteId: String,
    val conversationId: String,
    val noteId: String,
    val roomId: String,
    val fromUserId: String,
    val fromDisplayName: String,
    val expiresAtMillis: Long,
)
