/*
 * Serializable record of a user's removal, its time, and whether rejoining is allowed.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupRemovalDto(
    val userId: String,
    val displayName: String,
    val removedAt: Long,
    val rejoinAllowed: Boolean,
)
