/*
 * Posts a BYE signal to each listed peer device, one after another, under the leaving session's
 * id.
 */
package app.pritanix.feature.live

import app.pritanix.domain.live.SignalType

internal suspend fun postByeToPeers(
    controller: LiveSessionController,
    peers: List<String>,
    leaving: LiveSessionController.Current,
) {
    peers.forEach { deviceId ->
        controller.post(leaving.session.sessionId, deviceId, SignalType.BYE, "bye")
    }
}
