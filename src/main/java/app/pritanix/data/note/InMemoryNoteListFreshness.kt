package app.pritanix.data.note

import app.pritanix.domain.note.NoteListFreshness

import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The process-local notes-page freshness store — a `ConcurrentHashMap` keyed by
 * conversation id.  Each `recordRead` overwrites the stored mark; an unknown
 * conversation reads as `0`.
 */
@Singleton
class InMemoryNoteListFreshness @Inject constructor() : NoteListFreshness {

    private val reads = ConcurrentHashMap<String, Long>()

    override fun lastReadAt(conversationId: String): Long = reads[conversationId] ?: 0L

    override fun recordRead(conversationId: String, at: Long) {
        // A later recordRead always replaces the mark, even when its at is smaller than the stored
        // one.
        reads[conversationId] = at
    }
}
