package app.pritanix.feature.canvas

/**
 * A participant on the drawing canvas, identified by [userId].
 */
data class DrawingParticipant(
    val userId: String,
    val displayName: String?,
    val avatarPath: String? = null,
) {
    /**
     * Null when displayName is null; recomputed on each read, never stored.
     */
    val initials: String? get() = displayName?.let(::initialsOf)
}
