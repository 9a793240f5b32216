/*
 * Parses a push data map into an accepted-invitation event, keeping only payloads tagged with the
 * matching event type.
 */
package app.pritanix.data.push

data class InvitationAcceptedEvent(
    val conversationId: String,
    val peerUserId: String,
    val peerDisplayName: String,
    val relationshipType: String,
) {
    companion object {
        const val EVENT_TYPE = "INVITATION_ACCEPTED"

        fun from(data: Map<String, String>): InvitationAcceptedEvent? {
            if (data["eventType"] != EVENT_TYPE) return null
            // A missing field becomes an empty string rather than failing, so a correctly tagged
            // payload always yields an event.
            return InvitationAcceptedEvent(
                conversationId = data["conversationId"].orEmpty(),
                peerUserId = data["peerUserId"].orEmpty(),
                peerDisplayName = data["peerDisplayName"].orEmpty(),
                relationshipType = data["relationshipType"].orEmpty(),
            )
        }
    }
}
