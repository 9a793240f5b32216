package app.pritanix.feature.live

import app.pritanix.domain.live.LiveMember
import app.pritanix.domain.live.LiveSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Awaits [connection]'s channel, rebuilding the link if it never opens; once open, sends hello, challenge and a probe, and with verbose logging four further probes.
 */
internal suspend fun runPeerProbes(link: LiveSessionController.PeerLink, controller: LiveSessionController, peer: LiveMember, session: LiveSession, localDeviceId: String, localUserId: String, connection: WebRtcConnection) {
    // Invited links are given longer to open.
    val open = withTimeoutOrNull(if (link.invite != null) 120000L else 25000L) { connection.awaitChannelOpen() } != null
    if (!open) {
        // The link is rebuilt only if it is still the one registered for this peer; a link that
        // has been replaced just ends here.
        if (controller.links[peer.deviceId] === link) {
            controller.log("channel to ${peer.deviceId.take(8)} never opened; rebuilding")
            controller.reconnect(link)
        }
        return
    }
    controller.log("channel open to ${peer.deviceId.take(8)}")
    link.channelOpenedAtMillis = System.currentTimeMillis()
    controller.hello(link, session, localDeviceId, localUserId)
    controller.challenge(link, session, localDeviceId, localUserId)
    controller.probe(link, session, localDeviceId, localUserId, 0)
    // Without verbose logging, only probe round 0 goes out.
    if (!controller.verboseLogging) return
    // Rounds 1 to 4 follow 200 ms apart, adding about 800 ms in all.
    repeat(4) { round ->
        delay(200L)
        controller.probe(link, session, localDeviceId, localUserId, round + 1)
    }
}
