package app.pritanix.domain.live

/**
 * A peer together with the strokes received from it.
 */
data class PeerStrokes(
    val peer: PeerIdentity,
    val strokes: RemoteStrokes = RemoteStrokes(),
    /**
     * Whether this peer has been handed over.
     */
    val handedOver: Boolean = false,
)
