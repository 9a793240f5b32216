package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.DraftPreviewRepository
import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.id
import app.pritanix.domain.drawing.marksOf
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.PhotoRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Screen state for drawing on one paper. draftKey must be set before deleteProgress or
 * discardDraft runs, or reading it throws.
 */
class CanvasViewModel(
    private val draftRepository: DrawingDraftRepository,
    private val photoRepository: PhotoRepository,
    private val previews: DraftPreviewRepository,
) : ViewModel() {
    private lateinit var draftKey: String
    private val _uiState = MutableStateFlow(CanvasUiState())
    private val draftWrites = Mutex()

    /** Discards the local draft and its preview for this paper, then calls [onDeleted]. */
    fun deleteProgress(onDeleted: () -> Unit) {
        // Captured before discarding, so the draft as it was and the cleared draft can both be
        // passed on.
        val before = _uiState.value.draft
        discardDraft()
        sharePendingChange(before, _uiState.value.draft)
        val key = draftKey
        // NonCancellable detaches this job from viewModelScope, so clearing the preview still
        // finishes if the scope is cancelled once onDeleted leaves the screen.
        viewModelScope.launch(NonCancellable) { previews.clearDraft(key) }
        onDeleted()
    }

    /** Every mark known locally (committed, settled, queued and pending), each id only once. */
    private fun localMarks(state: CanvasUiState): List<Mark> =
            (marksOf(
                state.draft.committed,
                state.draft.committedStickers,
                state.draft.committedOrder,
            ) +
                    state.settled.flatMap { marksOf(it.strokes, it.stickers, it.order) } +
                    state.queued.flatMap { marksOf(it.strokes, it.stickers, it.order) } +
                    marksOf(state.draft.pending, state.draft.pendingStickers, state.draft.pendingOrder))
                    .distinctBy { it.id }

    /**
     * Clears the drawing from the screen state and deletes the stored draft for this paper.
     */
    fun discardDraft() {
        // Read now, so the later clear uses the key current at the time of the call.
        val key = draftKey
        // A note's background is kept, and any other background resets to Blank. The message and
        // any restored state are dropped with the drawing.
        _uiState.update { state ->
            state.copy(
                draft =
                    state.draft.copy(
                        committed = emptyList(),
                        committedStickers = emptyList(),
                        committedOrder = emptyList(),
                        pending = emptyList(),
                        pendingOrder = emptyList(),
                        shapeAnchor = null,
                        lastShape = null,
                        background =
                            if (state.note == null) CanvasBackground.Blank else state.draft.background,
                    ),
                message = null,
                restored = null,
            )
        }
        // Clearing under draftWrites orders it with other writes that hold the same lock, so they
        // don't interleave.
        viewModelScope.launch { draftWrites.withLock { draftRepository.clear(key) } }
    }

    /**
     * Imports a photo to be cropped as the paper's background, unless the paper is shared or
     * belongs to a note.
     */
    fun choosePhoto(sourceRef: String) {
        // A shared paper ignores the request without showing a message.
        if (paperIsShared()) {
            return
        }
        if (_uiState.value.note != null) {
            // A note's background is fixed, so it cannot be replaced.
            _uiState.update {
                it.copy(
                    message =
                        UiText.Res(app.pritanix.core.R.string.canvas_background_fixed)
                )
            }
            return
        }
        viewModelScope.launch {
            // Both result branches reset backgroundBusy to false.
            _uiState.update { it.copy(backgroundBusy = true, message = null) }

            // The import runs without holding the draft lock.
            when (val imported = photoRepository.import(sourceRef)) {
                is AppResult.Success -> {
                    // The imported photo's file path, or null if it could not be resolved.
                    val path =
                        (photoRepository.path(imported.value.photoId) as? AppResult.Success)?.value
                    _uiState.update {
                        it.copy(
                            backgroundBusy = false,
                            photoToCrop = PhotoToCrop(imported.value, path),
                        )
                    }
                }

                is AppResult.Failure -> {
                    _uiState.update {
                        it.copy(
                            backgroundBusy = false,
                            message =
                                UiText.Res(app.pritanix.core.R.string.canvas_photo_open_failed)
                        )
                    }
                }
            }
        }
    }
}
