/*
 * Serializable request body carrying a member's new role as a required, non-null string.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMemberRoleRequestDto(
    val role: String,
)
