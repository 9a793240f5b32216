package app.pritanix.feature.live

import java.util.concurrent.CopyOnWriteArrayList

/** Pull gathered ICE candidates from a freshly prepared connection. */
internal class CandidateGatherer(
    private val prepared: WebRtcConnection,
    private val gathered: CopyOnWriteArrayList<String>,
) {
    suspend fun run() {
        // Suspends until the signals flow completes or this coroutine is cancelled.
        prepared.signals.collect(LocalCandidateCollector(gathered))
    }
}
