package app.pritanix.feature.conversations

/**
 * One displayable member in a conversation row's avatar stack.
 *
 * [avatarPath] is the member's avatar path, or `null` for none; [initials] is the
 * fallback shown without a photo.
 */
data class Contributor(
    val userId: String,
    val displayName: String,
    val avatarPath: String? = null,
) {
    /** One or two leading letters for the initials fallback, `"?"` when the name has none. */
    val initials: String
        get() = displayName.filter { it.isLetter() }.take(2).uppercase().ifEmpty { "?" }
}
