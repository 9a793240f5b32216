package app.pritanix.domain.conversation

/**
 * A member of a conversation.
 */
data class ConversationMember(
    val userId: String,
    val displayName: String,
    /** Group role; defaults to [GroupRole.MEMBER]. */
    val role: GroupRole = GroupRole.MEMBER,
)
