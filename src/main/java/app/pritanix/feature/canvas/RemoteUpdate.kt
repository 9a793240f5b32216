package app.pritanix.feature.canvas

/** A remote change to a note: the note, the new revision and who made it. */
data class RemoteUpdate(val noteId: String, val revisionId: String, val fromDisplayName: String)
