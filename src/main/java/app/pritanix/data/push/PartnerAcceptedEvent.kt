/*
 * Turns a push data map into a typed partner-accepted event, or returns null when the map's
 * eventType names a different event.
 */
package app.pritanix.data.push

/**
 * Our partner request was accepted; the peer is now linked to us.
 */
data class PartnerAcceptedEvent(
    val requestId: String,
    val peerUserId: String,
    val peerDisplayName: String,
) {
    companion object {
        const val EVENT_TYPE = "PARTNER_ACCEPTED"

        fun from(data: Map<String, String>): PartnerAcceptedEvent? {
            if (data["eventType"] != EVENT_TYPE) return null
            // Missing keys become empty strings rather than rejecting the event, so callers must
            // cope with a blank requestId, peerUserId or peerDisplayName.
            return PartnerAcceptedEvent(
                requestId = data["requestId"].orEmpty(),
                peerUserId = data["peerUserId"].orEmpty(),
                peerDisplayName = data["peerDisplayName"].orEmpty(),
            )
        }
    }
}
