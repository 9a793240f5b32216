/*
 * Serializable record of one live member's user, device and identity key; a missing key decodes as
 * empty.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveMemberDto(
    val userId: String,
    val deviceId: String,
    val identityPublicKey: String = "",
)
