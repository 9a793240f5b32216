package app.pritanix.feature.conversations

/**
 * A row in the "+" menu: what it does, its [title] and [helper] string resources, and whether
 * it carries the partner-proposal or friend-request attention marker.
 */
data class HomeMenuEntry(
    val action: HomeMenuAction,
    val title: Int,
    val helper: Int,
    val partnerAttention: Boolean = false,
    val friendAttention: Boolean = false,
)
