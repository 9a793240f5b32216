/*
 * Keeps one peer link alive: every 2 seconds it either reports the link lost when the last
 * heartbeat is too old, or sends a ping carrying a fresh nonce.
 */
package app.pritanix.feature.live

import app.pritanix.domain.live.LiveSession
import app.pritanix.feature.live.wire.EnvelopeDto
import app.pritanix.feature.live.wire.HeartbeatPingDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun runHeartbeat(
    scope: CoroutineScope,
    link: LiveSessionController.PeerLink,
    controller: LiveSessionController,
    session: LiveSession,
    localDeviceId: String,
    localUserId: String,
) {
    while (scope.isActive) {
        delay(2000)
        // Checked after each wait, so losing authentication ends the loop within about 2 seconds
        // without any lost-link report.
        if (!link.authenticated) return
        // Se è passato troppo da quando abbiamo sentito l'ultimo battito, il collegamento è perso
        if (heartbeatExpired(System.currentTimeMillis(), link.lastSeenMillis)) {
            controller.log("no heartbeat from ${link.peer.deviceId.take(8)}")
            controller.lostLink(link, session, localDeviceId, localUserId)
        } else {
            // Each ping's nonce is one above the last, e.g. 5 then 6.
            val nonce = link.heartbeatNonce + 1
            link.heartbeatNonce = nonce
            link.connection.send(
                LiveProtocol.encode(
                    controller.envelope(session, localDeviceId, localUserId)
                        .copy(heartbeatPing = HeartbeatPingDto(nonce = nonce)),
                ),
            )
        }
    }
}
