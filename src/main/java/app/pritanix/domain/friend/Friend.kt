package app.pritanix.domain.friend

/**
 * A friend from the caller's point of view.
 */
data class Friend(
    val userId: String,
    val displayName: String,
    val relationshipType: String,
)
