package app.pritanix.feature.live

/**
 * Platform-neutral view of what a peer transport reports.
 */
internal sealed interface PeerSignal {

    /** This device's offer or answer is ready to send over the relay. */
    data class LocalDescription(val type: String, val sdp: String) : PeerSignal

    /** An address where this device can be reached, ready to send over the relay. */
    data class LocalCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val candidate: String) : PeerSignal

    /** The connection moved to [state]. */
    data class State(val state: ConnectionState) : PeerSignal

    /** One live drawing frame arrived on the data channel. */
    data class Frame(val bytes: ByteArray) : PeerSignal {
        // Frames are compared by identity, not by content.
        override fun equals(other: Any?): Boolean = this === other

        /**
         * Matches the identity equals above, so two frames carrying equal bytes are still distinct
         * keys in sets and maps, and hashing never walks the whole array.
         */
        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /** Candidate gathering finished; [reachedServer] is whether a server answered. */
    data class GatheringComplete(val reachedServer: Boolean) : PeerSignal

    /** Candidate gathering failed for [url]. */
    data class GatheringError(val url: String, val errorCode: Int, val errorText: String) : PeerSignal
}
