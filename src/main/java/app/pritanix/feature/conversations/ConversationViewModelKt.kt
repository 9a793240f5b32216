/*
 * Maps each reason a new note can fail to the user-facing string resource for that failure,
 * wrapped as UiText.
 */
package app.pritanix.feature.conversations

import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.note.NewNoteFailure

fun newNoteFailureText(reason: NewNoteFailure): UiText = UiText.Res(
    when (reason) {
        NewNoteFailure.PHOTO -> R.string.new_note_failure_photo
        NewNoteFailure.CREATE -> R.string.new_note_failure_create
        NewNoteFailure.QUEUE -> R.string.new_note_failure_queue
    },
)
