package app.pritanix.feature.canvas

import app.pritanix.domain.note.isNewsFor
import app.pritanix.domain.push.NoteUpdate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects remote updates for this note. Deletions flag the state, removed revisions and
 * updates arriving while sharing reload the note, and only revisions that are news for the
 * open note (and not the declined one) surface as a [RemoteUpdate].
 */
internal class ObserveRemoteUpdatesCollector(
    private val noteId: String,
    private val model: CanvasViewModel,
) : FlowCollector<Map<String, NoteUpdate>> {
    override suspend fun emit(updates: Map<String, NoteUpdate>) {
        // Only this note's entry matters; a map without it changes nothing.
        val update = updates[noteId] ?: return
        // The note was deleted: flag the state and stop; there is no newer version to load.
        if (update.eventType == "NOTE_DELETED") {
            model.noteUpdates.dismiss(noteId)
            model._uiState.update { it.copy(deleted = true) }
            return
        }
        // A delivery confirmation is not a new version; nothing to surface.
        if (update.eventType == "NOTE_DELIVERED") return
        // A revision was removed: quietly reload instead of surfacing a prompt.
        if (update.eventType == "REVISION_REMOVED") {
            model.noteUpdates.dismiss(noteId)
            model.reloadKeepingPending(noteId)
            return
        }
        val current = model._uiState.value
        // Checked before the declined revision, so while sharing even a declined revision reloads
        // the note.
        if (current.sharing) {
            // While sharing, follow the note forward without announcing the update.
            model.noteUpdates.dismiss(noteId)
            model.reloadKeepingPending(noteId)
            return
        }
        // Returns without dismissing; the declined revision is only kept from prompting again.
        if (update.revisionId == model.declinedRevisionId) return
        // An update that is not news is dismissed rather than surfaced.
        if (!isNewsFor(current.note, update.revisionId)) {
            model.noteUpdates.dismiss(noteId)
            return
        }
        // Replaces any earlier remoteUpdate, so only the latest revision is offered.
        model._uiState.update {
            it.copy(
                remoteUpdate = RemoteUpdate(
                    noteId = noteId,
                    revisionId = update.revisionId,
                    fromDisplayName = update.senderDisplayName,
                ),
            )
        }
    }
}
