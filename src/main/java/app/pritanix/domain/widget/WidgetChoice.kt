package app.pritanix.domain.widget

/**
 * Decides which note the widget shows after [change], given the note [shown]
 * on it now.
 *
 * - With no change, the shown note stays.
 * - A note the partner wrote always wins.
 * - A change by the viewer shows their note when nothing is shown yet, or when
 *   it is a new note replacing one of their own; otherwise the shown note stays.
 */
fun decideWidgetNote(shown: ShownNote?, change: WidgetChange?): String? {
    // No change: keep the note on show.
    if (change == null) return shown?.noteId

    // A note the partner wrote always wins.
    if (!change.byMe) return change.noteId

    // From here the change is the viewer's own, so a partner's note on show is never replaced by
    // it.
    return if (shown == null) {
        // Nothing shown yet: show the viewer's own note.
        change.noteId
    } else if (change.isNewNote) {
        // A new note by the viewer replaces one of their own, not one of the partner's.
        if (shown.byMe) change.noteId else shown.noteId
    } else {
        shown.noteId // an edit by the viewer keeps the note on show
    }
}
