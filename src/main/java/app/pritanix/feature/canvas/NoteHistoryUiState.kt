package app.pritanix.feature.canvas

import app.pritanix.core.ui.UiText

/**
 * The history of the open note: its revisions, newest first, with the participants
 * each was saved with where they are known.
 */
data class NoteHistoryUiState(
    val entries: List<RevisionEntry> = emptyList(),
    val loading: Boolean = true,
    val error: UiText? = null,
    /** Who is signed in; read against the newest entry's participants in [canRemoveNewest]. */
    val myUserId: String? = null,
    /** Who created the note; the other half of the rule in [canRemoveNewest]. */
    val noteCreatorUserId: String? = null,
    val removing: Boolean = false,
    /** Set when the removal took the note's last version with it. */
    val noteDeleted: Boolean = false,
) {
    /**
     * Whether the newest revision may be removed: it has to be the signed-in user's own,
     * its participants have to be known, and nobody else may be among them. Then it is
     * offered where there is an older revision to fall back to, or where the user
     * created the note.
     */
    val canRemoveNewest: Boolean
        get() {
            // Entries are newest first, so this is the newest revision; with no entries nothing is
            // offered.
            val newest = entries.firstOrNull() ?: return false
            val me = myUserId ?: return false
            // Participants not known for this revision: not offered.
            val participants = newest.participants ?: return false
            if (!newest.isMine) return false
            // An empty participant list counts as no one else, so it passes this check.
            val someoneElseHolds = participants.any { it.userId != me }
            if (!someoneElseHolds) {
                // With more than one entry, an older revision remains to fall back to. With only
                // one, only the note's creator is offered removal.
                return entries.size > 1 || noteCreatorUserId == me
            }
            return false
        }

    /** Removing the only revision removes the drawing itself. */
    val removingDeletesDrawing: Boolean
        get() = entries.size == 1

    /** True when the revisions come from more than one author. */
    val severalAuthors: Boolean
        get() = entries.map { it.revision.authorUserId }.distinct().size > 1
}
