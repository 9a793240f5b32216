/*
 * Holds an immutable snapshot of a live session's diagnostics, with every field defaulting to an
 * idle, empty state so callers can fill it in through copy. The only derived value is the setup
 * time, computed from the two timestamps.
 */
package app.pritanix.feature.live

import app.pritanix.domain.live.LiveFailure
import app.pritanix.domain.live.PeerIdentity
import app.pritanix.domain.live.PeerRejection

/** Diagnostic facts about a live session: connection state, peers, candidates, counters and log. */
data class LiveDiagnostics(
    val state: ConnectionState = ConnectionState.IDLE,
    val sessionId: String? = null,
    val peerDeviceId: String? = null,
    val peers: Int = 0,
    val provenPeers: Int = 0,
    val provenPeerIdentities: List<PeerIdentity> = emptyList(),
    val relayOnly: Boolean = false,
    val localCandidateTypes: Set<String> = emptySet(),
    val remoteCandidateTypes: Set<String> = emptySet(),
    val peerAuthenticated: Boolean = false,
    val selectedPath: String? = null,
    val rejection: PeerRejection? = null,
    val failure: LiveFailure? = null,
    val unreachableServers: Set<String> = emptySet(),
    val framesSent: Int = 0,
    val framesReceived: Int = 0,
    val connectedAtMillis: Long? = null,
    val startedAtMillis: Long? = null,
    val log: List<String> = emptyList(),
) {
    /**
     * Setup time comes from the start and connect timestamps, e.g. started at 1000 and connected
     * at 1450 gives 450.
     */
    val setupMillis: Long?
        get() =
            if (connectedAtMillis != null && startedAtMillis != null) {
                // Smart casts on these stable vals let the subtraction use plain Long values.
                connectedAtMillis - startedAtMillis
            } else {
                // If either timestamp is missing, such as before the session connects, the result
                // is null rather than zero.
                null
            }
}
