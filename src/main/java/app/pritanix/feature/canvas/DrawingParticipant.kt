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

/** The first letters of the first two words of [name], upper-cased: "ana maria" gives "AM". */
internal fun initialsOf(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)).uppercase() }
