package app.pritanix.feature.live

import kotlinx.coroutines.delay

/**
 * Aspetta che la raccolta ICE della connessione sia completa.
 */
internal suspend fun waitForGatheringComplete(link: LiveSessionController.PeerLink) {
    // Polls every 20 ms with no timeout, returning only on completion or cancellation.
    while (!link.connection.gatheringComplete) delay(20)
}
