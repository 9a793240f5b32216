package app.pritanix.domain.live

/**
 * The peer-connection configuration: the ICE servers to use and when they expire.
 */
data class IceConfiguration(
    val servers: List<IceServer>,
    val expiresAt: Long,
)
