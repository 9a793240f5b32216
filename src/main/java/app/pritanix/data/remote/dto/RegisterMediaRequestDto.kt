/*
 * Serializable request body that carries only an upload token.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterMediaRequestDto(val uploadToken: String)
