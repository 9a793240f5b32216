/*
 * Serializable record of a live invite, naming its room, negotiation and expiry time, with
 * optional recipient user, device and identity key.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveInviteDto(
    val inviteId: String,
    val roomId: String,
    val negotiationId: String,
    val expiresAt: Long,
    // Opcionais — vazios quando ausentes.
    val toUserId: String = "",
    val toDeviceId: String = "",
    val toIdentityPublicKey: String = ""
)
