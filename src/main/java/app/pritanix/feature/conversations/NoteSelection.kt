/*
 * Turns a selection into a DeletePlan and picks the confirmation title, body and button text for
 * it, splitting the selected notes by whether their creator matches the current user.
 */
package app.pritanix.feature.conversations

import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.note.Note

/** Splits a selection into the notes you created and the ones created by others. */
internal fun deletePlan(notes: List<Note>, selection: Set<String>, currentUserId: String?): DeletePlan {
    // Selected ids with no matching note are dropped, and the kept ids follow the order of notes,
    // not of the selection.
    val chosen = notes.filter { it.noteId in selection }
    // When currentUserId is null, notes whose creator is also null count as mine.
    val (mine, others) = chosen.partition { it.creatorUserId == currentUserId }
    return DeletePlan(mine.map { it.noteId }, others.map { it.noteId })
}

/** Confirmation copy that tells the truth about who each delete touches. */
internal fun deleteCopy(plan: DeletePlan): DeleteCopy {
    val n = plan.count
    return when {
        // A plan with both lists empty also lands here, because forMe is checked first.
        plan.forMe.isEmpty() -> DeleteCopy(
            title = UiText.Plural(R.plurals.delete_notes_title, n),
            body = UiText.Plural(R.plurals.delete_notes_body, n),
            confirmLabel = UiText.Res(R.string.common_delete),
        )
        // In the mixed case below, the body receives the forEveryone count first and the forMe
        // count second.
        plan.forEveryone.isEmpty() -> DeleteCopy(
            title = UiText.Plural(R.plurals.remove_notes_title, n),
            body = UiText.Res(R.string.remove_notes_body),
            confirmLabel = UiText.Res(R.string.remove_notes_confirm),
        )
        else -> DeleteCopy(
            title = UiText.Res(R.string.delete_mixed_title),
            body = UiText.Res(R.string.delete_mixed_body, plan.forEveryone.size, plan.forMe.size),
            confirmLabel = UiText.Res(R.string.common_delete),
        )
    }
}
