package app.pritanix.feature.invitations

/**
 * After an attempt ends, exactly one of failed or conversationId is set.
 */
internal data class PartneredUiState(
    val opening: Boolean = false,
    val failed: Boolean = false,
    /** The opened conversation, once known. */
    val conversationId: String? = null,
)
