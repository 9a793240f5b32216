package app.pritanix.feature.conversations

import app.pritanix.core.ui.UiText

/** What the home screen knows about the photo a conversation is on its way to. */
data class InProgress(
    /** Path of the preview image, if any. */
    val previewPath: String? = null,
    /** Whether the photo is being posted. */
    val posting: Boolean = false,
    /** Why it failed, when it did. */
    val failure: UiText? = null,
)
