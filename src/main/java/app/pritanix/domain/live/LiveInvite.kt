package app.pritanix.domain.live

/** A call invite addressed to a recipient user, device and identity key. */
data class LiveInvite(
    val inviteId: String,
    val roomId: String,
    val negotiationId: String,
    /** Expiry time, in milliseconds. */
    val expiresAtMillis: Long,
    val toUserId: String,
    val toDeviceId: String,
    val toIdentityPublicKey: String,
)
