package app.pritanix.data.push

/**
 * Payload of a `GROUP_ACCESS_REVOKED` push. Distinct from [GroupChangedEvent] by its `eventType`:
 * it tells the participant they can no longer read the group.
 */
data class GroupAccessRevokedEvent(
    val conversationId: String,
    val groupName: String,
    val membershipVersion: Int,
) {
    companion object {
        const val EVENT_TYPE = "GROUP_ACCESS_REVOKED"

        /**
         * Parses the flat `String` data map, or `null` if this isn't a well-formed access-revoked
         * event (wrong `eventType` or a missing/blank `conversationId`).
         */
        fun from(data: Map<String, String>): GroupAccessRevokedEvent? {
            // Checked first, so a `GROUP_CHANGED` map with the same keys never parses as a
            // revocation.
            if (data["eventType"] != EVENT_TYPE) return null
            // A blank id counts as missing, since nothing can be cleaned up without a
            // conversation.
            val conversationId = data["conversationId"]?.takeIf { it.isNotBlank() } ?: return null
            return GroupAccessRevokedEvent(
                conversationId = conversationId,
                groupName = data["groupName"].orEmpty(),
                membershipVersion = data["membershipVersion"]?.toIntOrNull() ?: 0,
            )
        }
    }
}
