package app.pritanix.domain.widget

/**
 * One change in the wall that could justify the widget moving.
 */
data class WidgetChange(
    /** The note the change touches. */
    val noteId: String,
    /** A brand-new note, as opposed to an edit of one already there. */
    val isNewNote: Boolean,
    /** Whether the viewer authored it. */
    val byMe: Boolean,
)
