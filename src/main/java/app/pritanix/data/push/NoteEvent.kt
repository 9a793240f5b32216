package app.pritanix.data.push

import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.push.NoteUpdate
import app.pritanix.domain.widget.WidgetChange

/**
 * Payload of a note push (`NOTE_DELIVERED`, `REVISION_REMOVED`, `NOTE_DELETED`, or another note
 * event): every field is a `String` entry of the push message `data` map.
 */
data class NoteEvent(
    val eventType: String,
    val conversationId: String,
    val noteId: String,
    val revisionId: String,
    val senderDisplayName: String,
) {
    /** The same event as the in-app [NoteUpdate] the open screens listen for. */
    fun toNoteUpdate(): NoteUpdate =
        NoteUpdate(eventType, conversationId, noteId, revisionId, senderDisplayName)

    companion object {
        /**
         * Parses the flat `String` data map, or `null` without an `eventType` or a `noteId`, since
         * the sync and the tray tag are keyed on the note. Other missing fields become empty
         * strings.
         */
        fun from(data: Map<String, String>): NoteEvent? {
            val eventType = data["eventType"]?.takeIf { it.isNotBlank() } ?: return null
            val noteId = data["noteId"]?.takeIf { it.isNotBlank() } ?: return null
            return NoteEvent(
                eventType = eventType,
                conversationId = data["conversationId"].orEmpty(),
                noteId = noteId,
                revisionId = data["revisionId"].orEmpty(),
                senderDisplayName = data["senderDisplayName"].orEmpty(),
            )
        }
    }
}

/**
 * The widget change a pushed note event stands for: it always comes from someone else, and a
 * revision event edits a note that is already there.
 */
fun pushedChange(noteId: String, eventType: String): WidgetChange =
    WidgetChange(noteId = noteId, isNewNote = !eventType.startsWith("REVISION_"), byMe = false)

/** A display name, or "someone" when the push left it blank. */
internal fun nameOrSomeone(name: String?): UiText =
    name?.takeIf { it.isNotBlank() }?.let { UiText.Raw(it) } ?: UiText.Res(R.string.common_someone)
