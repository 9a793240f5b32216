package app.pritanix.feature.conversations

import app.pritanix.domain.note.Note

/**
 * Everything [NoteCard] needs to decide how it looks, gathered once.
 */
data class NoteCardState(
    val note: Note,
    val preview: NotePreview?,
    val inProgress: InProgress?,
    val posting: Boolean,
    val failed: Boolean,
    val isNew: Boolean,
    val contributors: List<Contributor>,
    val selecting: Boolean,
    val selected: Boolean,
)
