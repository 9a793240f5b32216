package app.pritanix.domain.note

/**
 * Lists the reasons a new note post can fail: photo, create or queue.
 */
enum class NewNoteFailure { PHOTO, CREATE, QUEUE }
