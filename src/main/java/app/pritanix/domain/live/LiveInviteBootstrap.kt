package app.pritanix.domain.live

/**
 * Setup data for a live session invite: the sender, the offer and its initial candidates.
 */
data class LiveInviteBootstrap(
    val inviteId: String,
    val roomId: String,
    val conversationId: String,
    val noteId: String,
    val negotiationId: String,
    val fromUserId: String,
    val fromDeviceId: String,
    val fromIdentityPublicKey: String,
    val sessionId: String,
    val offer: String,
    val candidates: List<String>,
    val expiresAtMillis: Long,
)
