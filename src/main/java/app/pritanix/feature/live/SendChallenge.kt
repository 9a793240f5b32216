package app.pritanix.feature.live

import app.pritanix.domain.live.PeerChallenge
import kotlinx.coroutines.delay

/**
 * Re-sends [frame] up to twice, 1.2 s apart, while [link] is unverified, still holds [challenge] as
 * its outstanding challenge and is still the controller's link for its peer.
 */
internal suspend fun sendChallenge(
    link: LiveSessionController.PeerLink,
    challenge: PeerChallenge,
    controller: LiveSessionController,
    frame: ByteArray,
) {
    delay(1200L)
    repeat(2) { attempt ->
        if (link.authenticated || link.outstanding !== challenge) return
        // A newer link for this peer makes the old challenge moot.
        if (controller.links[link.peer.deviceId] !== link) return
        link.connection.send(frame)
        // There is no wait after the last send, so the whole span is 2.4 s.
        if (attempt < 2 - 1) delay(1200L)
    }
}
