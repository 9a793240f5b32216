package app.pritanix.domain.group

/** A member removed from a group, and whether they may rejoin. */
data class GroupRemoval(
    val userId: String,
    val displayName: String,
    val removedAt: Long,
    val rejoinAllowed: Boolean,
)
