package app.pritanix.domain.live

/**
 * A live session snapshot; `members` lists the participating devices and
 * their identity public keys.
 */
data class LiveSession(
    val sessionId: String,
    val conversationId: String,
    val noteId: String?,
    val roomId: String? = null,
    val initiatorDeviceId: String,
    val createdAt: Long,
    val expiresAt: Long,
    val serverTimeMillis: Long,
    val members: List<LiveMember>,
)
