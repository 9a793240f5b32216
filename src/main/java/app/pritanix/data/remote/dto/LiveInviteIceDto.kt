/*
 * Serializable record of the ICE servers for one invite, with an expiry; servers default to an
 * empty list.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveInviteIceDto(
    val inviteId: String,
    val iceServers: List<IceServerDto> = emptyList(),
    val expiresAt: Long
)
