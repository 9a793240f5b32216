/*
 * Serializable group-update request body; both fields default to null, so callers set only what
 * changes.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateGroupRequestDto(
    val name: String? = null,
    val avatarMediaId: String? = null,
)
