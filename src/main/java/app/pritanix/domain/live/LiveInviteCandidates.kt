package app.pritanix.domain.live

/** A page of further ICE candidates after `firstIndex`. */
data class LiveInviteCandidates(
    val inviteId: String,
    val negotiationId: String,
    val fromDeviceId: String,
    val firstIndex: Int,
    val candidates: List<String>,
    val nextAfter: Int,
    val status: LiveInviteStatus,
)
