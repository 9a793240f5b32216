package app.pritanix.feature.live

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.FlowCollector

/** Pull the candidates produced locally as they trickle out of the peer connection. */
internal class LocalCandidateCollector(
    private val gathered: CopyOnWriteArrayList<String>,
) : FlowCollector<PeerSignal> {
    override suspend fun emit(value: PeerSignal) {
        val signal = value
        if (signal is PeerSignal.LocalCandidate) {
            // Matches the "sdpMid|sdpMLineIndex|candidate" form InviteCandidatesConsumer parses;
            // other signals are ignored.
            gathered += "${signal.sdpMid}|${signal.sdpMLineIndex}|${signal.candidate}"
        }
    }
}
