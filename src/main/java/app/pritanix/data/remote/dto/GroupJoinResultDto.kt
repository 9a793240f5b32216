package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Result of joining a group. [joined]/[alreadyMember] tell a new join apart
 * from an existing membership. [membershipVersion] defaults to 1 when absent.
 */
@Serializable
data class GroupJoinResultDto(
    val joined: Boolean,
    val alreadyMember: Boolean,
    val conversationId: String,
    val name: String,
    val ownerUserId: String,
    val membershipVersion: Int = 1,
    val memberCount: Int,
    val myRole: String,
)
