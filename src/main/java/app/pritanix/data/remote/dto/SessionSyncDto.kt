/*
 * Serializable pairing of a live session with its signals, which default to an empty list.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionSyncDto(
    val session: LiveSessionDto,
    val signals: List<SignalDto> = emptyList(),
)
