/*
 * Immutable link value; every field is non-null, and expiresAt is a Long.
 */
package app.pritanix.domain.group

data class GroupLink(
    val invitationId: String,
    val shortCode: String,
    val url: String,
    val expiresAt: Long,
)
