package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.Brushes
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.StrokeSmoother
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.live.StrokeBatcher
import app.pritanix.domain.note.NoteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

class CanvasViewModel(
    private val noteRepository: NoteRepository,
    private val live: LiveCanvasSession,
) : ViewModel() {

    private val _uiState = MutableStateFlow(seededUiState())

    private var authorUserId: String = "unknown"

    /** Whether the user has picked a colour themselves. */
    private var userChoseInk: Boolean = false

    private var strokeStartedAt: Long = 0

    private var offPage = false

    private var holdAnchor: NormalizedPoint? = null

    private var lastErasePoint: NormalizedPoint? = null

    private var smoother: StrokeSmoother? = null

    private var settledPoints: Int = 0

    /** How many points of the current stroke have been handed to the batcher. */
    private var sharedPoints: Int = 0

    private var inProgress: List<NormalizedPoint> = emptyList()

    /** The brushes drawn with most recently, newest first, one per tool. */
    private var drawnWith: List<BrushConfig> = emptyList()

    private val batcher = StrokeBatcher()

    private var liveStrokeId: String = ""

    private var gestureTool: Tool = Tool.PEN

    private var gestureWidth: Float = 0f

    private val uncovered = mutableSetOf<String>()

    fun dismissPostError() {
        _uiState.update { it.copy(postError = null, postFailed = false) }
    }

    /** Deletes the open note, if the user may. */
    fun deleteNote() {
        val current = _uiState.value.note ?: return
        // Does nothing unless a note is open and canDelete is set; deleting flags the call as in
        // flight until the result lands.
        if (!_uiState.value.canDelete) return
        _uiState.update { it.copy(deleting = true, deleteError = null) }
        viewModelScope.launch {
            when (val result = noteRepository.delete(current.noteId)) {
                is AppResult.Success -> _uiState.update {
                    it.copy(deleting = false, deleted = true)
                }
                is AppResult.Failure -> _uiState.update {
                    it.copy(
                        deleting = false,
                        deleteError = UiText.Res(R.string.canvas_delete_failed),
                    )
                }
            }
        }
    }

    fun selectTool(tool: Tool) {
        // Text and image tools are put down before the switch so their pending state is not left
        // behind.
        if (_uiState.value.textTool) putDownWrite()
        putDownImage()
        _uiState.update { it.withTool(tool) }
    }

    /**
     * Switches to [tool], remembering the width and opacity of the tool being
     * left so that choosing it back restores them.
     */
    private fun CanvasUiState.withTool(tool: Tool): CanvasUiState {
        // The width and opacity of the tool being left are stored before switching, so they
        // survive the change.
        val parked = copy(
            widthByTool = widthByTool + (this.tool to width),
            opacityByTool = opacityByTool + (this.tool to opacity),
        )
        return parked.copy(tool = tool, width = parked.widthFor(tool), opacity = parked.opacityFor(tool))
    }

    /** Resets the tool in hand to its default width and opacity and forgets every remembered one. */
    private fun CanvasUiState.withDefaultBrushes(): CanvasUiState = copy(
        widthByTool = emptyMap(),
        opacityByTool = emptyMap(),
        width = Brushes.current(tool).defaultWidth,
        opacity = Brushes.current(tool).defaultOpacity,
    )

    private fun rememberDrawnWith(brush: BrushConfig) {
        // Keeps at most two entries with distinct tools. From [PEN, BRUSH], drawing with BRUSH
        // gives [BRUSH, PEN].
        drawnWith = (listOf(brush) + drawnWith.filterNot { it.tool == brush.tool }).take(2)
    }

    private fun currentBrush(): BrushConfig {
        val state = _uiState.value
        return BrushConfig(state.tool, state.colorArgb, state.width, state.opacity)
    }

    /** Swaps between the last two brushes drawn with, or between a brush and the eraser. */
    fun cycleStylusTool() {
        val current = _uiState.value
        if (current.typing || current.posting) return
        val onText = current.textTool
        val onImage = current.imageTool
        val onEraser = current.tool == Tool.ERASER
        val onBrush = !onText && !onImage && !onEraser
        // Keep the remembered brush for the tool in hand up to date before swapping away from it.
        if (onBrush) drawnWith = drawnWith.map { if (it.tool == current.tool) currentBrush() else it }
        // With two remembered, the newest is chosen unless it is already in hand, in which case
        // the older one is chosen.
        val target = if (drawnWith.size >= 2) {
            if (onBrush && current.tool == drawnWith[0].tool) drawnWith[1] else drawnWith[0]
        } else {
            // With fewer than two remembered, the fallback is the remembered brush, then the
            // current non-eraser brush, then a pen in the current settings. Already holding that
            // tool means the swap goes to the eraser.
            val other = drawnWith.firstOrNull()
                ?: currentBrush().takeIf { it.tool != Tool.ERASER }
                ?: BrushConfig(Tool.PEN, current.colorArgb, current.width, current.opacity)
            if (onBrush && current.tool == other.tool) null else other
        }
        if (target == null) selectTool(Tool.ERASER) else {
            selectTool(target.tool)
            _uiState.update {
                it.copy(
                    colorArgb = target.colorArgb,
                    width = target.width,
                    opacity = target.opacity,
                )
            }
        }
    }

    fun selectColor(colorArgb: Int) {
        userChoseInk = true
        // Picking a colour while erasing switches to the brush.
        _uiState.update { it.copy(colorArgb = colorArgb, tool = if (it.tool == Tool.ERASER) Tool.BRUSH else it.tool) }
    }

    fun selectWidth(width: Float) {
        _uiState.update { it.copy(width = width) }
    }

    /** Picks a width for the current tool from a size fraction. */
    fun selectSize(fraction: Float) {
        selectWidth(CanvasPalette.widthAt(_uiState.value.tool, fraction))
    }

    fun selectOpacity(opacity: Float) {
        // Floor at 3%: a fully transparent stroke would draw nothing.
        _uiState.update { it.copy(opacity = opacity.coerceIn(0.03f, 1f)) }
    }

    /** Starts a stroke at [point]; blocked while posting, before the note loads, or while the author is unknown. */
    fun beginStroke(point: NormalizedPoint) {
        offPage = false
        // offPage is cleared before any early return so an earlier gesture's flag never carries
        // over. "unknown" means no author yet, so nothing is drawn.
        if (_uiState.value.posting || !_uiState.value.loaded || authorUserId == "unknown") return
        // A gesture that starts off the page draws nothing until it is lifted.
        if (!CanvasGeometry.isInside(point)) {
            offPage = true
            return
        }
        strokeStartedAt = System.currentTimeMillis()
        gestureTool = _uiState.value.effectiveTool
        gestureWidth = _uiState.value.effectiveWidth
        // The smoother is seeded with the start point at offset 0, the same point held in
        // progress.
        smoother = Brushes.current(gestureTool).smoothing?.let(::StrokeSmoother)?.apply { add(stamped(point, 0)) }
        // Without a smoother every point counts as settled, so the smoothing branch never holds
        // any back.
        settledPoints = if (smoother == null) Int.MAX_VALUE else 1
        // Point 0 travels in the begin message, so sharing resumes from index 1.
        sharedPoints = 1
        setInProgress(listOf(stamped(point, 0)))

        if (gestureTool == Tool.ERASER) {
            // Erase state is per gesture and must be reset before the first eraseAt.
            uncovered.clear(); holdAnchor = null; lastErasePoint = null
            warmPictures()
            _uiState.update { it.copy(draft = it.draft.beginErase()) }
            eraseAt(point)
            return
        }
        if (gestureTool == Tool.FILL) {
            // A fill draws no line, so nothing stays in progress.
            setInProgress(emptyList())
            fillAt(point)
            return
        }
        val state = _uiState.value
        // Remember the brush so the stylus button can swap back to it.
        if (gestureTool == state.tool) rememberDrawnWith(currentBrush())

        // Each stroke gets a fresh id, which the UI and the live broadcast share.
        liveStrokeId = UUID.randomUUID().toString()
        _uiState.update { it.copy(inProgressStrokeId = liveStrokeId) }
        // Tell the other penholders a stroke has begun.
        batcher.begin(
            liveStrokeId,
            gestureTool,
            state.inkArgb,
            state.width,
            stamped(point, 0),
            strokeStartedAt,
        ).also(live::broadcast)
    }

    /**
     * Feeds the latest points from an active gesture.
     */
    fun extendStroke(point: NormalizedPoint) = extendStroke(listOf(point))

    /**
     * Adds several coalesced points in one go; ignored when the stroke began
     * off the page.
     */
    fun extendStroke(points: List<NormalizedPoint>) {
        // Points from a gesture that began off the page are dropped until the next beginStroke.
        if (points.isEmpty() || offPage) return
        if (_uiState.value.posting || authorUserId == "unknown") return
        if (gestureTool == Tool.FILL) return
        if (gestureTool == Tool.ERASER) {
            points.forEach(::eraseAt)
            return
        }
        val at = System.currentTimeMillis()
        // Every point in one batch gets the same offset: milliseconds since the stroke began,
        // stored as an Int.
        val stamped = points.map { stamped(it, (at - strokeStartedAt).toInt()) }
        val steadying = smoother
        if (steadying == null) {
            setInProgress(inProgress + stamped)
            // The batcher returns a message only when it has one ready; otherwise the point just
            // waits in it.
            stamped.forEach { p -> batcher.add(p, at)?.let(live::broadcast) }
            return
        }
        stamped.forEach(steadying::add)
        settledPoints = steadying.settled
        setInProgress(steadying.points.toList())
        // Only points the smoother has settled are shared.
        while (sharedPoints < steadying.settled) {
            batcher.add(steadying.points[sharedPoints++], at)?.let(live::broadcast)
        }
    }

}
