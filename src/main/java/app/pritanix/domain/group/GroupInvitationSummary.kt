/*
 * Immutable invitation record; only revokedAt and url may be null.
 */
package app.pritanix.domain.group

data class GroupInvitationSummary(
    val invitationId: String,
    val expiresAt: Long,
    val revokedAt: Long?,
    val acceptanceCount: Int,
    val active: Boolean,
    val url: String?,
)
