package app.pritanix.feature.live

import app.pritanix.domain.live.LiveSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Every 40 ms while [scope] is active, drains this peer's pending candidates and posts them with
 * [postCandidates].
 */
private suspend fun pumpCandidates(
    scope: CoroutineScope,
    link: LiveSessionController.PeerLink,
    controller: LiveSessionController,
    session: LiveSession,
) {
    while (scope.isActive) {
        // Waiting first batches the candidates gathered within each 40 ms window.
        delay(40L)
        // A null drain means nothing is ready yet, so wait another 40 ms.
        val outgoing = link.candidates.drain(System.currentTimeMillis()) ?: continue
        controller.postCandidates(link, session, outgoing)
    }
}
