/*
 * Parses a push payload map into a removed-relationship event. It returns null when the event type
 * differs or the peer id is missing or blank.
 */
package app.pritanix.data.push

data class RelationshipRemovedEvent(
    val peerUserId: String,
    val removedConversationId: String?,
) {
    companion object {
        const val EVENT_TYPE = "RELATIONSHIP_REMOVED"

        fun from(data: Map<String, String>): RelationshipRemovedEvent? {
            if (data["eventType"] != EVENT_TYPE) return null
            val peer = data["peerUserId"]?.takeIf { it.isNotBlank() } ?: return null
            return RelationshipRemovedEvent(
                peerUserId = peer,
                removedConversationId = data["removedConversationId"]?.takeIf { it.isNotBlank() },
            )
        }
    }
}
