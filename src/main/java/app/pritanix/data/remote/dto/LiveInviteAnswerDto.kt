package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/** Answer to a live invite, with its candidates. */
@Serializable
data class LiveInviteAnswerDto(
    val inviteId: String,
    val negotiationId: String,
    val status: String,
    val answer: String? = null,
    val candidates: List<String> = emptyList(),
    val nextAfter: Int = 0,
    val acceptedAt: Long? = null,
    // Who sent the answer.
    val fromUserId: String = "",
    val fromDeviceId: String = "",
    val fromIdentityPublicKey: String = "",
)
