/*
 * Serializable request accepting a live invite: negotiation id, answer, and candidates, which
 * default to empty.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AcceptLiveInviteRequestDto(
    val negotiationId: String,
    val answer: String,
    val candidates: List<String> = emptyList()
)
