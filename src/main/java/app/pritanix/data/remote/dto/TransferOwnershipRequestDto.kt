/*
 * Serializable holder for one user ID string, encoded under the property name userId.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TransferOwnershipRequestDto(
    val userId: String
)
