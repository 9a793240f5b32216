/*
 * Serializable request body that carries only the name for a new group.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupRequestDto(val name: String)
