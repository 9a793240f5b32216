package app.pritanix.domain.live

/** A recipient's answer status, with [answer] set once an answer is available. */
data class LiveInviteAnswer(
    val inviteId: String,
    val negotiationId: String,
    val status: LiveInviteStatus,
    val answer: String?,
    val candidates: List<String>,
    val nextAfter: Int,
    val fromUserId: String,
    val fromDeviceId: String,
    val fromIdentityPublicKey: String,
)
