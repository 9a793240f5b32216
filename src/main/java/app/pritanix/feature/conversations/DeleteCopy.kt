package app.pritanix.feature.conversations

import app.pritanix.core.ui.UiText

/** The resolved wording for the delete confirm dialog. */
internal data class DeleteCopy(
    val title: UiText,
    val body: UiText,
    val confirmLabel: UiText,
)
