package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Body for **submit candidates for an invite**.
 */
@Serializable
data class PostLiveInviteCandidatesRequestDto(
    val negotiationId: String,
    val candidates: List<String>,
)
