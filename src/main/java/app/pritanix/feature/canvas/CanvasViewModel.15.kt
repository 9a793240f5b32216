package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.note.NoteContent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the canvas state for one note and keeps the saved draft, stored previews and live session
 * in step with it.
 */
class CanvasViewModel(
    internal val draftRepository: DrawingDraftRepository,
    internal val live: LiveCanvasSession,
    private val stickers: StickerRepository,
    internal val previews: DraftPreviewRepository,
) : ViewModel() {

    internal val _uiState = MutableStateFlow(CanvasUiState())
    private var authorDeviceId: String? = null

    /**
     * Applies loaded note content to the canvas state, restoring the saved draft unless the partner
     * has already posted, then activates the live session.
     */
    private suspend fun applyNoteContent(
        value: NoteContent,
        saved: DrawingDraft,
        localUserId: String?,
    ) {
        // A non-null result is also the argument to the posted-your-drawing message.
        val postedBy = postedByPartner(value, saved, localUserId)
        // Once the partner has posted, the saved draft is dropped and cleared from storage.
        val restored = saved.takeUnless { postedBy != null }
        if (postedBy != null) {
            draftRepository.clear(value.note.noteId)
            previews.clearDraft(value.note.noteId)
        }

        // update may rerun this lambda under contention, so queued and settled are read from the
        // current state inside it.
        _uiState.update { state ->
            val reconciled = restored
            state.copy(
                note = value.note,
                backgroundPath = value.backgroundPath,
                isOwnNote = value.note.creatorUserId == localUserId,
                isLoaded = true,
                loadError = null,
                settled = pruneSettled(state.settled, value.strokes, value.stickers, state.queued),
                draft = DrawingDraft(
                    background = value.background,
                    strokes = value.strokes,
                    // Keep only pending strokes that are neither in the note nor in a queued or
                    // settled revision.
                    pending = reconciled?.pending.orEmpty().filterNot { stroke ->
                        value.strokes.any { it.strokeId == stroke.strokeId } ||
                            state.queued.any { revision -> revision.strokes.any { it.strokeId == stroke.strokeId } } ||
                            state.settled.any { revision -> revision.strokes.any { it.strokeId == stroke.strokeId } }
                    },
                    // The session and room carry over only while the restored draft has pending strokes.
                    liveSessionId = reconciled?.liveSessionId.takeIf { reconciled?.pending.orEmpty().isNotEmpty() == true },
                    roomId = reconciled?.roomId.takeIf { reconciled?.pending.orEmpty().isNotEmpty() == true },
                    stickers = value.stickers,
                    stickerOrder = value.order,
                    pendingStickers = reconciled?.pendingStickers.orEmpty().filterNot { sticker ->
                        value.stickers.any { it.stickerId == sticker.stickerId } ||
                            state.queued.any { revision -> revision.stickers.any { it.stickerId == sticker.stickerId } } ||
                            state.settled.any { revision -> revision.stickers.any { it.stickerId == sticker.stickerId } }
                    },
                    editOrder = reconciled?.editOrder.orEmpty(),
                    dismissed = reconciled?.dismissed.orEmpty(),
                ),
                errorMessage = postedBy?.let { UiText.Res(R.string.canvas_posted_your_drawing, arrayOf<Any>(it)) },
            )
        }
        // These run after the state update so they see the new note and draft.
        inkForPaper()
        resolveStickerPaths()
        // Strokes and stickers already in the note are acknowledged before activation, so the live
        // session can treat them as persisted.
        live.acknowledge(value.strokes.map { it.strokeId }.toSet(), value.stickers.map { it.stickerId }.toSet())
        live.forgetDeparted()
        // Without a local user the session is not activated, but participants are still refreshed
        // below.
        if (localUserId != null) {
            live.activate(value.note.conversationId, value.note.noteId, value.note.creatorUserId, localUserId, authorDeviceId)
        }
        refreshParticipants()
    }
}
