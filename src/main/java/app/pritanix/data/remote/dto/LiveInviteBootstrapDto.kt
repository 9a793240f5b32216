/*
 * Holds the bootstrap data for a live invite: the sender's identity and device, room and session
 * identifiers, an offer string, candidate strings and an expiry.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the decoded input, while a missing field without a
 * default makes kotlinx.serialization decoding fail.
 */
@Serializable
data class LiveInviteBootstrapDto(
    val inviteId: String,
    val roomId: String,
    val conversationId: String,
    val noteId: String,
    val negotiationId: String,
    val fromUserId: String,
    val fromDeviceId: String,
    val fromIdentityPublicKey: String = "",
    val sessionId: String = "",
    val offer: String,
    val candidates: List<String> = emptyList(),
    val candidateCount: Int = 0,
    val expiresAt: Long,
)
