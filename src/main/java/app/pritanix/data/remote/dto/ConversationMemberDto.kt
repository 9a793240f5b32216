/*
 * Serializable conversation member record, where role falls back to "MEMBER" whenever the input
 * omits it.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ConversationMemberDto(
    val userId: String,
    val displayName: String,
    val role: String = "MEMBER"
)
