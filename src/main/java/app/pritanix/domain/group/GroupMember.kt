/*
 * Immutable member entry pairing a user id and display name with a GroupRole.
 */
package app.pritanix.domain.group

import app.pritanix.domain.conversation.GroupRole

data class GroupMember(
    val userId: String,
    val displayName: String,
    val role: GroupRole,
    val joinedAt: Long,
)
