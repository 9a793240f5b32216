/*
 * Holds a peer device's ID and identity public key for serialization.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized field names by default.
 */
@Serializable
data class PeerDeviceDto(
    val deviceId: String,
    val identityPublicKey: String,
)
