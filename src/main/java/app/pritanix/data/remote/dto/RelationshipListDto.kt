/*
 * Serializable wrapper that holds a list of relationship records under one field.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RelationshipListDto(val relationships: List<RelationshipDto>)
