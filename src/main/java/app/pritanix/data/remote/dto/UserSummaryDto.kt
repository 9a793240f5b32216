/*
 * Serializable user summary; hasPartner decodes as false when absent from input.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserSummaryDto(
    val userId: String,
    val displayName: String,
    val hasPartner: Boolean = false,
)
