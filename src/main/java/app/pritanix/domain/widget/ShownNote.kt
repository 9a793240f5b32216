package app.pritanix.domain.widget

/**
 * What the widget currently shows: the note, and whether it was the viewer's
 * own.
 */
data class ShownNote(
    val noteId: String,
    val byMe: Boolean,
)
