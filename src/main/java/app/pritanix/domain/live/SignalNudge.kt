package app.pritanix.domain.live

/**
 * A silent push hint that a live signal is waiting for this device. It carries no SDP or ICE
 * content: it only points at a session and a peer so the app can open that session's signal
 * channel and read the real message itself.
 *
 * Read from the push payload keys `eventType`, `sessionId`, `conversationId`, `noteId`,
 * `fromDeviceId` and `messageType`.
 */
data class SignalNudge(
    /** The session whose signal channel has something waiting. */
    val sessionId: String,
    val conversationId: String,
    /** Null when the payload has no or a blank `noteId`. */
    val noteId: String?,
    /** The device that posted the message. */
    val fromDeviceId: String,
    /**
     * Hint of which message type is waiting. Null when the payload does not send it or sends a
     * blank value.
     */
    val messageType: String? = null,
) {
    companion object {
        /** The `eventType` of a signal nudge; any other value is not a signal nudge. */
        const val EVENT_TYPE = "SILENT_SIGNAL_NUDGE"

        /** Message type strings matched against [SignalNudge.messageType]. */
        const val OFFER = "OFFER"
        const val ANSWER = "ANSWER"

        /**
         * Maps a push payload's `data` map to a [SignalNudge], or null for any push that is not a
         * well-formed silent signal nudge (a different `eventType`, or a missing or blank
         * `sessionId`).
         */
        fun from(data: Map<String, String>): SignalNudge? {
            // Checked first, so a push of any other event type yields null even when it carries a
            // sessionId.
            if (data["eventType"] != EVENT_TYPE) return null
            // A blank sessionId counts as missing; without it there is no session channel to open.
            val sessionId = data["sessionId"]?.takeIf { it.isNotBlank() } ?: return null
            // Only sessionId is required; a missing conversationId or fromDeviceId becomes an
            // empty string rather than rejecting the nudge.
            return SignalNudge(
                sessionId = sessionId,
                conversationId = data["conversationId"].orEmpty(),
                noteId = data["noteId"]?.takeIf { it.isNotBlank() },
                fromDeviceId = data["fromDeviceId"].orEmpty(),
                messageType = data["messageType"]?.takeIf { it.isNotBlank() },
            )
        }
    }
}
