/*
 * Serializable page of signals for one session; an absent signals field decodes to an empty list.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignalPageDto(
    val sessionId: String,
    val expiresAt: Long,
    val signals: List<SignalDto> = emptyList()
)
