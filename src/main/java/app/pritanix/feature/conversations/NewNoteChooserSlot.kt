package app.pritanix.feature.conversations

import androidx.compose.ui.unit.Dp

/**
 * Hoisting slot of the note-type chooser: the conversation it is for,
 * its visibility and its bottom offset.
 */
class NewNoteChooserSlot(
    val conversationId: String,
    val visible: Boolean,
    /** Offset of the chooser from the bottom. */
    val bottomOffset: Dp,
    val attached: Boolean = false,
    val onDismiss: () -> Unit,
)
