/*
 * Serializable invitation request body holding a relationship type string and an optional expiry
 * in seconds that defaults to null.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateInvitationRequestDto(
    val relationshipType: String,
    val expiresInSeconds: Int? = null,
)
