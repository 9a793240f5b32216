/*
 * Posts the canvas draft's marks to a note through the outbox. It uses the UI's note, then the
 * live post, and otherwise creates a note. It gathers the unsealed pending marks plus the
 * adoptable and alongside marks and enqueues them while holding the draftWrites lock. On failure,
 * a note made only for this post is undone and an error is shown. On success, the marks are
 * committed to live, finishPost runs in a non-cancellable coroutine, and the posted marks leave
 * the draft before it is persisted.
 */
package app.pritanix.feature.canvas

import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.id
import app.pritanix.domain.drawing.marksOf
import app.pritanix.domain.drawing.order
import app.pritanix.domain.drawing.stickers
import app.pritanix.domain.drawing.strokes
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.note.Note
import app.pritanix.domain.photo.CanvasBackground
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Queues the draft's unsealed pending marks, together with the adoptable and
 * alongside marks, on the note (creating one first when there is none), then
 * drops the posted marks from the draft.
 */
internal suspend fun CanvasViewModel.postLiveNote(
    state: CanvasUiState,
    livePost: Note?,
) {
    val existingNote = state.note ?: livePost
    // Captured before any note is created, so the rollback, the hand-off clear and finishPost all
    // use the draft key as it was when posting began.
    val draftKeyBeforeCreate = draftKey
    createdConversationForPost = false
    // With no note, no live post and a null from createNoteForDraft, posting stops here and the
    // draft is left untouched.
    val note = existingNote ?: createNoteForDraft(state.conversationId) ?: return
    val alongside = state.alongside
    // Sealed ids are dropped; for example, three pending marks with one sealed send two, plus
    // every adoptable and alongside mark.
    val outgoing = marksOf(state.draft.pending, state.draft.pendingStickers, state.draft.pendingOrder)
        .filterNot { state.draft.sealed.contains(it.id) } + state.adoptable + alongside
    draftWrites.withLock {
        when (
            outbox.enqueue(
                note.noteId,
                note.currentSequence,
                outgoing.strokes(),
                outgoing.stickers(),
                state.draft.liveSessionId,
                state.draft.roomId,
                outgoing.order(),
            )
        ) {
            is AppResult.Success -> {
                if (livePost != null || state.note?.live != null) {
                    postedLiveNote = true
                }
                state.note?.takeIf { it.live != null }?.let { noteRepository.remember(it) }
            }
            is AppResult.Failure -> {
                // The note was created only for this post; roll it back.
                if (existingNote == null) {
                    undoCreatedNote(note, draftKeyBeforeCreate)
                }
                _uiState.update {
                    it.copy(
                        posting = false,
                        postError = UiText.Res(R.string.canvas_queue_failed),
                    )
                }
                // Leaves the lock early, so nothing below runs and the draft keeps its pending
                // marks.
                return@withLock
            }
        }
        // A live post without a note of its own hands the draft off.
        if (livePost != null && state.note == null) {
            handedOff = true
            draftRepository.clear(draftKeyBeforeCreate)
            noteRepository.remember(livePost)
        }
        live.committed(outgoing.map { it.id }.toSet())
        val posted = localMarks(state) + state.adoptable + alongside
        val paper = (state.draft.background as? CanvasBackground.Colour)?.argb
        val keyBefore = draftKeyBeforeCreate
        // NonCancellable lets finishPost keep running even if viewModelScope is cancelled.
        viewModelScope.launch(NonCancellable) {
            finishPost(note, state, posted, paper, keyBefore)
        }
        // These ids come from the snapshot, so marks added to the UI draft since then stay
        // pending, while sealed snapshot marks are removed too.
        val strokeIds = state.draft.pending.map { it.strokeId }.toSet()
        val stickerIds = state.draft.pendingStickers.map { it.stickerId }.toSet()
        _uiState.update { ui ->
            ui.copy(
                postGeneration = ui.postGeneration + 1,
                posting = false,
                draft = ui.draft.copy(
                    liveSessionId = null,
                    roomId = null,
                    pending = ui.draft.pending.filterNot { stroke -> strokeIds.contains(stroke.strokeId) },
                    pendingStickers = ui.draft.pendingStickers.filterNot { sticker -> stickerIds.contains(sticker.stickerId) },
                    redoLog = emptyList(),
                    cleared = null,
                    dismissed = ui.draft.dismissed + (state.adoptable + alongside).map { mark -> mark.id },
                ),
            ).withDefaultBrushes()
        }
        // Saves the trimmed draft while the lock is still held.
        persist()
    }
}
