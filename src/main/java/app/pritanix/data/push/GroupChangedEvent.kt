package app.pritanix.data.push

/**
 * Payload of a `GROUP_CHANGED` push: every field is a `String` entry of the push message `data` map.
 */
data class GroupChangedEvent(
    val conversationId: String,
    val change: String,
    val groupName: String,
    val actorDisplayName: String,
    val targetDisplayName: String,
) {
    companion object {
        const val EVENT_TYPE = "GROUP_CHANGED"

        /** Parses the flat `String` data map, or `null` if this isn't a well-formed group-changed event. */
        fun from(data: Map<String, String>): GroupChangedEvent? {
            // Only the exact `GROUP_CHANGED` type parses; `GROUP_ACCESS_REVOKED` and any other
            // push return null here.
            if (data["eventType"] != EVENT_TYPE) return null
            // A blank conversationId rejects the whole push, because the tray tag and the deep
            // link are built from it.
            val conversationId = data["conversationId"]?.takeIf { it.isNotBlank() } ?: return null
            // Every other field may be absent. Missing entries become empty strings, and the text
            // builder falls back on them.
            return GroupChangedEvent(
                conversationId = conversationId,
                change = data["change"].orEmpty(),
                groupName = data["groupName"].orEmpty(),
                actorDisplayName = data["actorDisplayName"].orEmpty(),
                targetDisplayName = data["targetDisplayName"].orEmpty(),
            )
        }
    }
}
