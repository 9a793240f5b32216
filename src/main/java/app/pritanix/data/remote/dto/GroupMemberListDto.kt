/*
 * Serializable conversation member list with its membership version; a missing members field
 * decodes as an empty list.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberListDto(
    val conversationId: String,
    val membershipVersion: Int,
    val members: List<GroupMemberDto> = emptyList(),
)
