package app.pritanix.domain.conversation

/**
 * title treats a blank name like null, so name "  " with members A and B yields "A, B".
 */
data class Conversation(
    val conversationId: String,
    val type: ConversationType,
    val createdAt: Long,
    val updatedAt: Long,
    val members: List<ConversationMember>,
    /** Group display name; null for a direct or unnamed group. */
    val name: String? = null,
    val ownerUserId: String? = null,
    /** Membership version of the conversation. */
    val membershipVersion: Int = 1,
    /** True when the conversation is not accessible on this device. */
    val inaccessible: Boolean = false,
    /** Latest-note preview for the inbox row. */
    val latestNote: LatestNote? = null,
) {
    /** The name when set, otherwise the members' display names joined by commas. */
    val title: String
        get() = name?.takeIf { it.isNotBlank() } ?: members.joinToString(", ") { it.displayName }

    /**
     * Depends on type only, never on member count.
     */
    val isGroup: Boolean get() = type == ConversationType.GROUP
}
