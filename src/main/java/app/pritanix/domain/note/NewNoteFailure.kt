package app.pritanix.domain.note

/**
 * Which step of posting a new note failed.
 */
internal enum class NewNoteFailure { PHOTO, CREATE, QUEUE }
