/*
 * Serializable record of an accepted peer's identity and its devices.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding input without devices yields an empty list.
 */
@Serializable
data class AcceptPeerDto(
    val userId: String,
    val displayName: String,
    val devices: List<PeerDeviceDto> = emptyList(),
)
