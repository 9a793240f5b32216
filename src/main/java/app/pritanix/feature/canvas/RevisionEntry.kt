package app.pritanix.feature.canvas

import app.pritanix.domain.note.Revision

/**
 * One row in the History. [drawnTogether] marks an entry that groups revisions made together.
 * [participants] is null where no participant line is shown.
 */
data class RevisionEntry(
    val revision: Revision,
    val compositePath: String? = null,
    val isMine: Boolean = false,
    val drawnTogether: Boolean = false,
    /** Who made this revision. */
    val authorName: String? = null,
    val participants: List<HistoryParticipant>? = null,
)
