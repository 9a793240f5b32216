package app.pritanix.data.repository

import app.pritanix.domain.note.Revision

/** Orders revisions by ascending [Revision.sequence]. */
private val byRevisionSequence = compareBy<Revision> { it.sequence }
