package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The ICE servers for a live session and when their credentials expire.
 */
@Serializable
data class IceConfigurationDto(
    val iceServers: List<IceServerDto> = emptyList(),
    val expiresAt: Long,
)

/**
 * One ICE server; username and credential are absent for plain STUN.
 */
@Serializable
data class IceServerDto(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
