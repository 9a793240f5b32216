/*
 * Serializable request body carrying the requested relationship type as a plain string.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChangeRelationshipTypeRequestDto(
    val type: String
)
