package app.pritanix.domain.live

/** One ICE server: where to reach it, plus an optional username and credential. */
data class IceServer(
    val urls: List<String>,
    val username: String?,
    val credential: String?,
)
