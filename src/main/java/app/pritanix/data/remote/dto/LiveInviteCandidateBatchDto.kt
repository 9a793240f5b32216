/*
 * Serializable invite negotiation batch record; stored and limit default to zero when omitted.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveInviteCandidateBatchDto(
    val inviteId: String,
    val negotiationId: String,
    val stored: Int = 0,
    val limit: Int = 0
)
