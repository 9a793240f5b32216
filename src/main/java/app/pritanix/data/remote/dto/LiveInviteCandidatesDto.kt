/*
 * Serializable payload carrying a list of candidate strings for one invite negotiation from a
 * device, plus two index values and a status.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, firstIndex, candidates and nextAfter may be absent and then fall back to zero or
 * an empty list, but the four defaultless strings are required.
 */
@Serializable
data class LiveInviteCandidatesDto(
    val inviteId: String,
    val negotiationId: String,
    val fromDeviceId: String,
    val firstIndex: Int = 0,
    val candidates: List<String> = emptyList(),
    val nextAfter: Int = 0,
    val status: String,
)
