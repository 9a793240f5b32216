/*
 * Serializable data class wrapping one required, non-null user id string.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreatePartnerRequestDto(
    val userId: String
)
