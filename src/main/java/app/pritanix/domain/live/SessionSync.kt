package app.pritanix.domain.live

/** A session together with its signals. */
data class SessionSync(
    val session: LiveSession,
    val signals: List<Signal>,
)
