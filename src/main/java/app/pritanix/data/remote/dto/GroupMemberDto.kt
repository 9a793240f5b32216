package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One group member.
 */
@Serializable
data class GroupMemberDto(
    val userId: String,
    val displayName: String,
    val role: String,
    val joinedAt: Long,
)
