/*
 * Holds one group invitation's summary for kotlinx serialization; fields with defaults may be
 * missing when decoding, while the rest are required.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GroupInvitationSummaryDto(
    val invitationId: String,
    val expiresAt: Long,
    val revokedAt: Long? = null,
    val createdAt: Long = 0L,
    val acceptanceCount: Int = 0,
    val active: Boolean,
    val url: String? = null,
)
