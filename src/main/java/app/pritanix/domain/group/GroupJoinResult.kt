/*
 * Immutable join outcome pairing member count and GroupRole with an alreadyMember flag.
 */
package app.pritanix.domain.group

import app.pritanix.domain.conversation.GroupRole

data class GroupJoinResult(
    val conversationId: String,
    val name: String,
    val alreadyMember: Boolean,
    val memberCount: Int,
    val myRole: GroupRole,
)
