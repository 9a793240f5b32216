package app.pritanix.domain.drawing

import app.pritanix.domain.stylus.SPenEjectAction

/** The user's choices for the S Pen. */
data class StylusSettings(
    val stylusSeen: Boolean = false,
    val hoverPreview: Boolean = true,
    val buttonShortcuts: Boolean = true,
    val ejectAction: SPenEjectAction? = null,
    val ejectConversationId: String? = null,
)
