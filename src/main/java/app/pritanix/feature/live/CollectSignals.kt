package app.pritanix.feature.live

import app.pritanix.domain.live.LiveFailure
import app.pritanix.domain.live.LiveSession
import kotlinx.coroutines.flow.update

/**
 * Collects [connection]'s [PeerSignal]s and reacts to each — trickling ICE, reporting state, and handing frames to the controller.
 */
internal suspend fun runSignalCollection(
    connection: WebRtcConnection,
    controller: LiveSessionController,
    link: LiveSessionController.PeerLink,
    session: LiveSession,
    localDeviceId: String,
    localUserId: String,
) {
    connection.signals.collect { signal ->
        when (signal) {
            is PeerSignal.LocalDescription -> {}
            is PeerSignal.LocalCandidate -> {
                // One of the routes by which this device can be reached; it goes out batched with the others.
                controller._diagnostics.update { it.copy(localCandidateTypes = it.localCandidateTypes + controller.candidateType(signal.candidate)) }
                // Each candidate is encoded as sdpMid, line index and candidate text joined by
                // '|'.
                val encoded = "${signal.sdpMid}|${signal.sdpMLineIndex}|${signal.candidate}"
                // Until the description has been sent, candidates are held rather than posted.
                val held = synchronized(link.heldCandidates) {
                    // The test and the append share one lock, so the returned flag always says
                    // whether this candidate was held.
                    if (!link.descriptionSent) link.heldCandidates += encoded
                    !link.descriptionSent
                }
                if (held) return@collect
                // A null result means nothing is posted for this candidate now.
                val ready = link.candidates.add(encoded, System.currentTimeMillis())
                if (ready != null) {
                    // Links with an invite post through the invite path instead of the session.
                    val invite = link.invite
                    if (invite != null) controller.postInviteCandidates(link, invite, ready)
                    else controller.postCandidates(link, session, ready)
                }
            }
            is PeerSignal.GatheringComplete -> {
                // Gathering has finished, so whatever is still batched goes out now.
                val tail = link.candidates.flush()
                if (tail != null) {
                    val invite = link.invite
                    if (invite != null) controller.postInviteCandidates(link, invite, tail)
                    else controller.postCandidates(link, session, tail)
                }
                // This is reported only while the peer has not authenticated, and an earlier
                // failure is kept rather than overwritten.
                if (!signal.reachedServer && !controller._diagnostics.value.peerAuthenticated) {
                    controller.log("no STUN or TURN server could be reached")
                    controller._diagnostics.update {
                        it.copy(
                            failure = it.failure
                                ?: LiveFailure.RELAY_UNREACHABLE,
                        )
                    }
                }
            }
            is PeerSignal.State -> {
                // Only a failure after the peer has authenticated is treated as the link having been lost.
                if (signal.state == ConnectionState.FAILED && link.authenticated) {
                    // Only the first eight characters of the device id are logged.
                    controller.log("ICE gave up on ${link.peer.deviceId.take(8)}")
                    controller.lostLink(link, session, localDeviceId, localUserId)
                } else {
                    // An already authenticated peer is not shown as authenticating again.
                    controller._diagnostics.update {
                        if (signal.state != ConnectionState.AUTHENTICATING || !it.peerAuthenticated) it.copy(state = signal.state) else it
                    }
                }
            }
            is PeerSignal.GatheringError -> {
                // The query part is dropped for the log only; the full URL is what gets recorded.
                val server = signal.url.substringBefore('?')
                controller.log("unreachable $server: ${signal.errorText}")
                controller._diagnostics.update {
                    it.copy(
                        unreachableServers = it.unreachableServers + signal.url,
                    )
                }
            }
            is PeerSignal.Frame -> {
                controller.onFrame(link, signal.bytes, session, localDeviceId, localUserId)
            }
        }
    }
}
