/*
 * Parses live-note start and end pushes into events that expose the conversation and note ids in
 * both cases. from rejects other event types first and requires a non-blank conversationId and
 * noteId. A start also requires a sender.
 */
package app.pritanix.data.push

import app.pritanix.domain.note.LiveNote

sealed interface LiveNoteEvent {
    val conversationId: String
    val noteId: String

    /** A live note began; carries the note. */
    data class Started(val note: LiveNote) : LiveNoteEvent {
        /**
         * Started takes its ids from the wrapped note instead of storing them a second time.
         */
        override val conversationId: String get() = note.conversationId
        override val noteId: String get() = note.noteId
    }

    /** A live note ended. */
    data class Ended(
        override val conversationId: String,
        override val noteId: String,
    ) : LiveNoteEvent

    companion object {
        const val STARTED = "LIVE_NOTE_STARTED"
        const val ENDED = "LIVE_NOTE_ENDED"

        /** Parses a push carrying the live-note facts, or returns null if it is malformed. */
        fun from(data: Map<String, String>): LiveNoteEvent? {
            val type = data["eventType"]
            if (type != STARTED && type != ENDED) return null
            val conversation = data["conversationId"]?.takeIf { it.isNotBlank() } ?: return null
            val note = data["noteId"]?.takeIf { it.isNotBlank() } ?: return null
            return if (type == ENDED) {
                Ended(conversation, note)
            } else {
                val sender = data["senderUserId"]?.takeIf { it.isNotBlank() } ?: return null
                // A missing or unparsable startedAt does not reject the push. For example, "17x"
                // yields a note with startedAt 0.
                val startedAt = data["startedAt"]?.toLongOrNull() ?: 0L
                Started(LiveNote(noteId = note, conversationId = conversation, startedByUserId = sender, startedAt = startedAt))
            }
        }
    }
}
