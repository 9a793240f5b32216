/*
 * Describes one group conversation for kotlinx.serialization; fields with defaults may be absent
 * when decoding.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * If absent, timestamps become 0, membershipVersion 1, and type "GROUP".
 */
@Serializable
data class GroupDto(
    val conversationId: String,
    val type: String = "GROUP",
    val name: String,
    val ownerUserId: String,
    val membershipVersion: Int = 1,
    val memberCount: Int,
    val myRole: String,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
