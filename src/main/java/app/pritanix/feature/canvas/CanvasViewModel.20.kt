package app.pritanix.feature.canvas

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.drawing.Brushes
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.StrokeSmoother
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.drawing.id
import app.pritanix.domain.drawing.marksOf
import app.pritanix.domain.drawing.stickers
import app.pritanix.domain.drawing.touches
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.live.StrokeBatcher
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CanvasViewModel
    @Inject
    constructor(
        private val user: UserRepository,
        private val drafts: DrawingDraftRepository,
        private val stickers: StickerRepository,
        private val readStickerFile: ReadStickerFileUseCase,
        private val presets: BrushPresetRepository,
        private val liveConnection: LiveCanvasConnection,
    ) : ViewModel() {
        val _uiState = MutableStateFlow(CanvasUiState())
        val uiState: StateFlow<CanvasUiState> = _uiState.asStateFlow()

        /** The shared live canvas this screen is drawn as one layer of. */
        val live = LiveCanvasSession()

        // endStroke drops gestures while this is still "unknown".
        private var authorUserId: String = "unknown"
        private var authorDeviceId: String = ""
        private var inProgress: List<NormalizedPoint> = emptyList()
        private val batcher = StrokeBatcher()
        private var smoother: StrokeSmoother? = null
        private var sharedPoints = 0
        // The committed stroke takes this as its id.
        private var liveStrokeId: String = ""
        // Both endStroke and cancelStroke read this, so it must be set before either is called.
        // Otherwise lateinit throws.
        private lateinit var gestureTool: Tool
        private var gestureWidth: Float = 0f

        // Decoded picture stickers, by image id.
        val stickerBitmaps = mutableMapOf<String, Bitmap>()

        // A pointer left the canvas, so the gesture may not end on its strokes.
        private var offPage = false

        // Whether a stroke has ended since the canvas last resumed.
        private var drewSinceResumed = false

        // Held still, the eraser lifts the marks under it one at a time, so the
        // drawing beneath shows through. The hold repeats only while the pointer
        // stays down, on its own clock, not per movement event.
        private val uncovered = mutableSetOf<String>()
        private var holdAnchor: NormalizedPoint? = null
        private var lastErasePoint: NormalizedPoint? = null
        private var eraseHold: Job? = null

        /** Resets [drewSinceResumed] when the canvas comes back. */
        fun canvasResumed() {
            drewSinceResumed = false
        }

        /** Commit the in-progress stroke to the draft and the room. */
        fun endStroke() {
            // The pointer left the canvas mid-gesture, so nothing is committed. The flag is
            // cleared here, and drewSinceResumed stays unset.
            if (offPage) {
                offPage = false
                return
            }
            drewSinceResumed = true
            // While posting, or before the author is known, the gesture is dropped rather than
            // committed. The batcher's cancel points still go out so watchers clear the live ink.
            if (uiState.value.posting || authorUserId == "unknown") {
                stopHolding()
                for (point in batcher.cancel()) live.broadcast(point)
                setInProgress(emptyList())
                return
            }
            val points = inProgress
            setInProgress(emptyList())
            // The eraser removed marks while it moved, so no stroke is built. endErase closes the
            // gesture on the draft.
            if (gestureTool == Tool.ERASER) {
                stopHolding()
                _uiState.update { it.copy(draft = it.draft.endErase()) }
                persist()
                return
            }
            // A fill gesture never becomes a stroke here; the draft is only saved.
            if (gestureTool == Tool.FILL) {
                persist()
                return
            }
            if (points.isEmpty()) {
                persist()
                return
            }
            // The smoothed points are preferred over the raw ones when a smoother exists. toList
            // takes a copy, so the stroke does not share the smoother's list.
            val drawn = smoother?.points?.toList() ?: points
            val now = System.currentTimeMillis()
            // Send the smoothed points the room has not had yet.
            if (smoother != null) {
                // sharedPoints counts the smoothed points already sent, so only the tail goes out.
                // If it is not below drawn.size, the range is empty and nothing is sent.
                for (i in sharedPoints until drawn.size) {
                    batcher.add(drawn[i], now)?.let(live::broadcast)
                }
            }
            // This flushes whatever the batcher still holds, after the tail above has been added.
            for (point in batcher.end(System.currentTimeMillis())) live.broadcast(point)
            val state = _uiState.value
            // Carries this gesture's ink, size and brush version.
            val stroke =
                Stroke(
                    id = liveStrokeId,
                    authorUserId = authorUserId,
                    authorDeviceId = authorDeviceId,
                    tool = gestureTool,
                    colorArgb = state.inkArgb,
                    width = gestureWidth,
                    points = drawn,
                    brushVersion = Brushes.current(gestureTool).version,
                )
            _uiState.update {
                // The first layer of a fresh draft takes the live session and room;
                // later layers keep the ones the draft already has.
                val firstOfDraft = it.draft.pending.isEmpty() && it.draft.redoable.isEmpty()
                // A draft with nothing pending and nothing to redo counts as fresh. For example,
                // after undoing every stroke, redoable is non-empty, so the draft keeps its old
                // session and room.
                val session = if (firstOfDraft) live.sessionId.value else it.draft.liveSessionId
                val group = if (firstOfDraft) live.roomId.value else it.draft.roomId
                it.copy(draft = it.draft.add(stroke).copy(liveSessionId = session, roomId = group))
            }
            persist()
        }

        /**
         * Abandon the gesture without turning it into a stroke.
         */
        fun cancelStroke() {
            if (offPage) {
                offPage = false
                return
            }
            setInProgress(emptyList())
            // Still notify, so anyone watching drops the live ink.
            for (point in batcher.cancel()) live.broadcast(point)
            // The eraser already took what it touched; keep it.
            if (gestureTool == Tool.ERASER) {
                stopHolding()
                _uiState.update { it.copy(draft = it.draft.endErase()) }
                persist()
            }
        }

        fun undo() {
            if (uiState.value.posting) return
            val (before, after) = editDraft { it.undo() }
            sharePendingChange(before, after)
            persist()
        }

        fun redo() {
            if (uiState.value.posting) return
            val (before, after) = editDraft { it.redo() }
            sharePendingChange(before, after)
            persist()
        }

        fun clear() {
            if (uiState.value.posting) return
            val (before, after) = editDraft { it.clearPending() }
            sharePendingChange(before, after)
            persist()
        }

        /**
         * Erases at one movement sample and arms the hold there.
         */
        private fun eraseAt(point: NormalizedPoint) {
            lastErasePoint = point
            // A drag that moved on, or the next tap, must start a fresh hold.
            holdAnchor?.let {
                if (!EraserLayers.stillAt(it, point)) stopHolding()
            }
            takeLayer(point, held = false)
            // Arm a hold unless one is already running.
            if (holdAnchor == null) holdAt(point)
        }

        /**
         * Start lifting repeatedly at this point, once every 300 ms, while the eraser
         * stays there. Stops when the point moves or the hold is cancelled.
         */
        private fun holdAt(point: NormalizedPoint) {
            holdAnchor = point
            // Any earlier loop is cancelled, so at most one hold runs at a time.
            eraseHold?.cancel()
            eraseHold =
                viewModelScope.launch {
                    while (true) {
                        delay(300L)
                        // With no erase point recorded, the hold has nothing to act on and ends.
                        val at = lastErasePoint ?: return@launch
                        // Re-read, so a point that moved during the delay ends the hold.
                        if (!EraserLayers.stillAt(holdAnchor ?: return@launch, at)) return@launch
                        takeLayer(at, held = true)
                    }
                }
        }

        private fun stopHolding() {
            eraseHold?.cancel()
            eraseHold = null
            holdAnchor = null
        }

        /**
         * Lift the topmost mark not yet seen under this gesture. Pure decision-making
         * (ranking, covering, comparison) is in [EraserLayers]; this method only
         * translates between that and the draft.
         */
        private fun takeLayer(
            point: NormalizedPoint,
            held: Boolean,
        ) {
            val state = _uiState.value
            // This is the width fixed for the gesture, not the current ui width.
            val width = gestureWidth
            val aspect = state.draft.aspectRatio
            val own = marksOf(state.draft.pending, state.draft.pendingStickers, state.draft.pendingOrder)
            // Everyone else's adoptable marks share one stack with your own.
            val other = state.adoptable
            // A null result from take means no mark was lifted, so the draft is left unedited.
            val (removed, next) =
                EraserLayers.take(own + other, uncovered, held) { mark ->
                    when (mark) {
                        is Mark.Ink -> touches(mark.stroke, point, width)
                        is Mark.Image ->
                            if (mark.sticker.text != null) {
                                // A text sticker is hit within half the eraser width of its area.
                                mark.sticker.covers(point, aspect, width / 2f)
                            } else {
                                // A picture sticker counts only where it is opaque, and
                                // not at all until its bitmap is loaded.
                                stickerBitmaps[mark.sticker.imageId]?.let {
                                    // With no decoded bitmap, the result is null and compares
                                    // unequal to true, so the sticker is not hit.
                                    opaqueAt(mark.sticker, it, point, width, aspect)
                                } == true
                            }
                    }
                } ?: return
            // Lifted ids are remembered so later samples and held repeats skip them and reach the
            // mark beneath.
            uncovered += next.map { it.id }
            val theirIds = other.map { it.id }.toSet()
            // Your own mark is removed; another member's mark is only dismissed.
            val (before, after) =
                editDraft { draft ->
                    val removedId = removed.id
                    if (removedId in theirIds) {
                        draft.dismiss(setOf(removedId))
                    } else {
                        draft.removeMarks(setOf(removedId))
                    }
                }
            sharePendingChange(before, after)
        }

        private fun warmPictures() {
            val state = _uiState.value
            val wanted =
                (state.draft.pendingStickers + state.adoptable.stickers())
                    .filter { it.text == null && it.hasImage && !stickerBitmaps.containsKey(it.imageId) }
            if (wanted.isEmpty()) return
            val paths = state.stickerPaths
            viewModelScope.launch { warmStickerPictures(wanted, readStickerFile, paths) }
        }

        /**
         * Apply an edit to the draft and return the draft before and after it,
         * both read in the same update.
         */
        private inline fun editDraft(change: (DrawingDraft) -> DrawingDraft): Pair<DrawingDraft, DrawingDraft> {
            var before = _uiState.value.draft
            var after = before
            // update may run this lambda more than once when another writer races it, so before
            // and after are reassigned on every try. The last run is the committed one, so the
            // returned pair always matches the stored draft. The change must therefore be free of
            // side effects.
            _uiState.update {
                before = it.draft
                after = change(it.draft)
                it.copy(draft = after)
            }
            return before to after
        }
    }
