/*
 * Holds one invitation's summary as a kotlinx-serializable data record.
 */
package app.pritanix.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * When revokedAt or url is absent from the input, decoding falls back to null.
 */
@Serializable
data class InvitationSummaryDto(
    val invitationId: String,
    val relationshipType: String,
    val expiresAt: Long,
    val revokedAt: Long? = null,
    val createdAt: Long,
    val acceptanceCount: Int,
    val active: Boolean,
    val url: String? = null,
)
