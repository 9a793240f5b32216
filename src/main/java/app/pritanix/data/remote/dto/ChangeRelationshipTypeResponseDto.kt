/*
 * Serializable response pairing a relationship's id with its type, both as strings.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChangeRelationshipTypeResponseDto(
    val relationshipId: String,
    val type: String
)
