/*
 * Serializable partner request result where only status and otherUserId are required; the other
 * fields default to empty, false or null when absent.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PartnerRequestResponseDto(
    val status: String,
    val requestId: String? = null,
    val otherUserId: String,
    val otherDisplayName: String = "",
    val alreadyPartners: Boolean = false,
    val relationshipId: String? = null,
)
