/*
 * Immutable group snapshot; as a data class, its equality, hashCode and copy cover every listed
 * field.
 */
package app.pritanix.domain.group

import app.pritanix.domain.conversation.GroupRole

data class GroupDetail(
    val conversationId: String,
    val name: String,
    val ownerUserId: String,
    val membershipVersion: Int,
    val memberCount: Int,
    val myRole: GroupRole,
)
