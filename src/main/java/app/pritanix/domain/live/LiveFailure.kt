package app.pritanix.domain.live

/** Connection failures; user-facing copy comes from [liveFailureText]. */
enum class LiveFailure {
    SIGNALLING_UNAVAILABLE,
    ICE_UNAVAILABLE,
    /**
     * Separate from ICE_UNAVAILABLE: its text blames the network and suggests switching.
     */
    RELAY_UNREACHABLE,
    PEER_NEVER_JOINED,
    /** The other device couldn't be verified, so the connection was closed. */
    PEER_REFUSED,
    CONNECTION_LOST,
}
