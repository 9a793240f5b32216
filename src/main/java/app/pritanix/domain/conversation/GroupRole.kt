package app.pritanix.domain.conversation

/** A member's role in a group conversation. */
enum class GroupRole { OWNER, ADMIN, MEMBER }
