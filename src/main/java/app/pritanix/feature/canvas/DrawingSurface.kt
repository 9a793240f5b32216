/*
 * Renders the drawing canvas and turns pointer input into strokes, fills, eye-drop samples,
 * sticker placement and stylus actions. DrawingSurface stacks three layers in one Box: a Canvas,
 * an optional hover-preview layer and, for a selected sticker, PlacementChrome's turn and remove
 * handles. Every layer maps between screen pixels and the normalized canvas box through
 * CanvasGeometry, using the scale and pan held by one CanvasZoom. A stylus handler on the Box sees
 * events in the Initial pass, before the Canvas, and turns barrel-button drags into zoom or
 * palette steps. The Canvas's gesture handler picks one mode per gesture and reports results
 * through callbacks, while the DrawScope helpers at the end paint marks through native canvases,
 * saving and restoring the canvas around each one.
 */
package app.pritanix.feature.canvas

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Tool
import app.pritanix.feature.canvas.stylus.HoverPreview
import kotlin.math.abs
import kotlin.math.exp
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import app.pritanix.core.R
import app.pritanix.core.ui.nibi.rememberLocalImage
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.feature.canvas.stylus.drawHoverPreview
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import app.pritanix.core.drawing.TextPainter
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import android.graphics.BitmapFactory
import android.graphics.RectF
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.rotate
import app.pritanix.core.drawing.FramedImagePainter
import app.pritanix.core.drawing.StrokePainter
import app.pritanix.domain.drawing.Stroke
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.drawscope.Stroke as DrawStroke

/**
 * Half the blink period: caretOn flips every 530 ms while writing, so one full on-off cycle takes
 * 1060 ms.
 */
private const val CARET_BLINK_MILLIS = 530L

internal val GRAB_MARGIN = 20.dp

@Composable
fun DrawingSurface(
    marks: List<Mark>,
    aspectRatio: CanvasAspectRatio,
    inProgress: List<NormalizedPoint>,
    inProgressColor: Int,
    inProgressWidth: Float,
    inProgressTool: Tool = Tool.BRUSH,
    inProgressStrokeId: String = "",
    inProgressSettled: Int = inProgress.size,
    backgroundPath: String?,
    backgroundColour: Int? = null,
    remoteMarks: List<Mark> = emptyList(),
    activeSticker: Sticker? = null,
    stickerPaths: Map<String, String> = emptyMap(),
    onStickerMove: (Float, Float) -> Unit = { _, _ -> },
    onStickerTransform: (Float, Float) -> Unit = { _, _ -> },
    placingSticker: Boolean = false,
    onPlacementTap: (NormalizedPoint) -> Unit = {},
    onPlacementDoubleTap: (NormalizedPoint) -> Unit = {},
    /** Show the grab box and corner handles on the active sticker. */
    placementHandle: Boolean = false,
    writing: Boolean = false,
    editableStickers: List<Sticker> = emptyList(),
    outlinedStickers: List<Sticker> = emptyList(),
    onEditSticker: (String) -> Unit = {},
    onStickerDelete: () -> Unit = {},
    placeholder: ImageBitmap? = null,
    /** Whether the eye-drop picker is open. While it is, the drawing is grabbed as a
     *  bitmap once and colours are read from that copy. */
    sampling: Boolean = false,
    onSample: (Int) -> Unit = {},
    onBegin: (NormalizedPoint) -> Unit,
    onExtend: (List<NormalizedPoint>) -> Unit,
    onEnd: () -> Unit,
    onCancel: () -> Unit,
    /** True while the brush has been swapped for the fill bucket: a tap fills. */
    fillMode: Boolean = false,
    onFill: (NormalizedPoint) -> Unit = {},
    /** The preview shown where the stylus hovers. Null draws nothing. */
    hover: HoverPreview? = null,
    /** Called when a stylus enters or leaves the surface. */
    onStylusHover: (Boolean) -> Unit = {},
    onStylusZoom: () -> Unit = {},
    /** Step onto the neighbouring palette swatch, either way. */
    onStylusColourStep: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
    /** The pinch and pan being applied; a local one is kept when none is passed. */
    zoom: CanvasZoom? = null,
) {
    val background = rememberLocalImage(backgroundPath, 2048)
    rememberUpdatedState(editableStickers)
    // Read through State inside the placement gesture, which is not restarted when activeSticker
    // changes, so the loop sees the current sticker rather than the one present when the gesture
    // began.
    val placed = rememberUpdatedState(activeSticker)
    // Reset to false at the start of each stroke and passed to drawSurfaceCanvas on every draw.
    val snapping = remember { mutableStateOf(false) }
    val stamp = remember { longArrayOf(0L) }
    val pending = remember { mutableStateOf<Any?>(null) }
    // Screen position of the last single placement tap; plain arrays are written from the gesture
    // coroutine and survive recomposition without triggering it.
    val lastPlacementTap = remember { floatArrayOf(0f, 0f) }
    // Uptime of that tap; set back to 0 after a double tap so that a third quick tap counts as a
    // new single tap.
    val lastPlacementTapAt = remember { longArrayOf(0L) }
    // Surface size in pixels from onSizeChanged; it stays IntSize.Zero until the first layout pass
    // reports a size, and PlacementChrome builds its box from it.
    val surfaceSize = remember { mutableStateOf(IntSize.Zero) }
    /** The drawing, recorded into a layer while the eye-drop is open. */
    val drawing = rememberGraphicsLayer()
    /** The drawing as the eye-drop sees it. Null until it has been taken. */
    val frame = remember { mutableStateOf<Bitmap?>(null) }
    /** Where the loupe is and the colour under it. */
    val loupe = remember { mutableStateOf<Pair<Offset, Int>?>(null) }
    // Runs again whenever sampling flips: both directions first drop the old frame and loupe, so
    // closing the picker clears them and reopening it takes a fresh copy.
    LaunchedEffect(sampling) {
        frame.value = null
        loupe.value = null
        if (!sampling) return@LaunchedEffect
        // Let two frames pass so the layer holds a finished recording.
        withFrameNanos {}
        withFrameNanos {}
        // toImageBitmap reads what drawnThroughCamera recorded into drawing; copy turns that into
        // an immutable ARGB_8888 bitmap whose pixels colourUnder reads with getPixel.
        frame.value =
            drawing.toImageBitmap().asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false)
    }
    // Maps imageId to a decoded bitmap; entries appear once their decode finishes, and drawMarks
    // skips image stickers whose id is not yet present.
    val stickerImages = rememberStickerImages(stickerPaths)
    // Kept across recompositions and handed to drawSurfaceCanvas on every draw, together with the
    // marks and the in-progress stroke.
    val layer = remember { MarkLayer() }
    val growing = remember { GrowingStroke() }
    // A caller-supplied CanvasZoom wins; otherwise a local one is kept, and it is replaced with a
    // new CanvasZoom() whenever aspectRatio changes.
    val view = zoom ?: remember(aspectRatio) { CanvasZoom() }
    // Delegates to view, so reading scale anywhere below, including inside gesture lambdas, gets
    // the current value, and assigning it writes view.scale.
    var scale by view::scale
    val pan by view::pan
    val caretOn by
        produceState(initialValue = true, writing) {
            value = true
            if (!writing) return@produceState
            while (true) {
                delay(CARET_BLINK_MILLIS)
                value = !value
            }
        }
    /** Where the stylus hovers, null while it is away or touching. */
    val hoverAt = remember { mutableStateOf<Offset?>(null) }
    // The stylus handler is keyed only on view, so it reads the newest callbacks through these
    // states instead of the ones captured when it started.
    val stylusHover by rememberUpdatedState(onStylusHover)
    val stylusZoom by rememberUpdatedState(onStylusZoom)
    val stylusColourStep by rememberUpdatedState(onStylusColourStep)
    val zoomAspect by rememberUpdatedState(aspectRatio)

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { surfaceSize.value = it }
            .pointerInput(view) {
                // Pen position when the barrel button went down; travel for both zoom and colour
                // steps is measured from here.
                var zoomAnchor: Offset? = null
                // Scale and pan at the press. Zoom multiplies the starting scale, so the result
                // depends on the total travel from the anchor and not on the path taken.
                var zoomStart = 1f to Offset.Zero
                var zooming = false
                var colouring = false
                // Colour steps already reported during this press, so only the difference is sent
                // on each event.
                var stepped = 0
                // Uptime when the barrel press began, or null while the button is up; a non-null
                // value marks a press in progress.
                var buttonSince: Long? = null
                // Pen travel for one e-fold of zoom, and for one palette step.
                val perE = 100.dp.toPx()
                val perColour = 20.dp.toPx()
                awaitPointerEventScope {
                    while (true) {
                        // Initial pass: this parent sees each event before the Canvas handlers, so
                        // a change consumed here is already marked consumed when they look at it.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val change = event.changes.firstOrNull() ?: continue
                        // Only the first change of each event is checked, and any event whose
                        // first change is not a stylus is skipped entirely.
                        if (change.type != PointerType.Stylus) continue
                        when (event.type) {
                            PointerEventType.Enter -> stylusHover(true)
                            PointerEventType.Exit -> stylusHover(false)
                        }
                        // The hover preview shows only while the pen floats over the surface; a
                        // touching pen, or one that has left, clears it.
                        hoverAt.value =
                            if (event.type == PointerEventType.Exit || change.pressed) null else change.position
                        // Any event with the secondary (barrel) button held feeds the zoom or
                        // colour gesture.
                        if (event.buttons.isSecondaryPressed) {
                            val anchor = zoomAnchor
                            // The first event of a press only records the anchor and the starting
                            // values; no travel is applied until the next event.
                            if (buttonSince == null || anchor == null) {
                                buttonSince = change.uptimeMillis
                                zoomAnchor = change.position
                                zoomStart = scale to pan
                                zooming = false
                                colouring = false
                                stepped = 0
                                continue
                            }
                            val travel = change.position - anchor
                            // The axis is fixed once per press. Vertical is checked first, so if
                            // both axes pass 20 dp on the same event the press zooms, and that
                            // choice holds until release.
                            if (!zooming && !colouring) {
                                if (abs(travel.y) >= perColour) {
                                    zooming = true
                                } else if (abs(travel.x) >= perColour) {
                                    colouring = true
                                }
                            }
                            if (zooming) {
                                // Exponential in vertical travel: moving up 100 dp multiplies the
                                // starting scale by e (about 2.72), moving down 100 dp by 1/e
                                // (about 0.37), and returning to the anchor restores the starting
                                // scale.
                                scale = zoomStart.first * exp(-travel.y / perE)
                                change.consume()
                            } else if (colouring) {
                                // toInt truncates toward zero: travel of 45 dp gives 2 steps and
                                // -25 dp gives -1, while moving from 45 dp back to 15 dp sends -2.
                                val steps = (travel.x / perColour).toInt()
                                if (steps != stepped) {
                                    stylusColourStep(steps - stepped)
                                    stepped = steps
                                }
                                // Both modes consume the change, but movement inside the 20 dp
                                // dead zone is left unconsumed for the handlers below.
                                change.consume()
                            }
                        } else if (buttonSince != null) {
                            // A press without travel is a click of the barrel button.
                            if (!zooming && !colouring) stylusZoom()
                            // Clearing the press state makes the next barrel press start from a
                            // new anchor.
                            buttonSince = null
                            zoomAnchor = null
                            zooming = false
                            colouring = false
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // While sampling, the Canvas content is recorded into drawing and then drawn from that
        // layer. The screen looks the same, and the layer holds the copy that the snapshot effect
        // reads.
        val drawnThroughCamera: Modifier =
            Modifier.fillMaxSize().then(
                if (sampling) {
                    Modifier.drawWithContent {
                        drawing.record { this@drawWithContent.drawContent() }
                        drawLayer(drawing)
                    }
                } else {
                    Modifier
                }
            )

        Canvas(
            modifier = drawnThroughCamera
                .pointerInput(fillMode, aspectRatio, scale, pan) {
                    if (!fillMode) return@pointerInput
                    // Maps a screen position to normalized canvas coordinates by taking the
                    // aspect-fitted box for the current size, applying the view's scale and pan,
                    // then inverting it with toNormalized.
                    fun at(position: Offset): NormalizedPoint =
                        CanvasGeometry.toNormalized(
                            CanvasGeometry.viewed(
                                CanvasGeometry.box(size.width.toFloat(), size.height.toFloat(), aspectRatio),
                                scale,
                                pan.x,
                                pan.y,
                            ),
                            position.x,
                            position.y,
                        )
                    detectTapGestures {
                        onFill(at(it))
                    }
                }
                .pointerInput(aspectRatio, placingSticker, sampling, fillMode) {
                    fun at(position: Offset): NormalizedPoint =
                        CanvasGeometry.toNormalized(
                            CanvasGeometry.viewed(
                                CanvasGeometry.box(size.width.toFloat(), size.height.toFloat(), aspectRatio),
                                scale,
                                pan.x,
                                pan.y,
                            ),
                            position.x,
                            position.y,
                        )
                    // Reads the snapshot at a surface position, clamped to the bitmap: on a
                    // 1080-pixel-wide frame, x = -3 reads column 0 and x = 1200 reads column 1079.
                    fun colourUnder(bitmap: Bitmap, position: Offset): Int =
                        bitmap.getPixel(
                            position.x.toInt().coerceIn(0, bitmap.width - 1),
                            position.y.toInt().coerceIn(0, bitmap.height - 1),
                        )
                    // Each gesture is handled by one mode, chosen at the first down in this order:
                    // fill, sampling, placing, drawing.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        when {
                            // Fill taps are taken by the handler above.
                            fillMode -> Unit
                            sampling -> {
                                // If the snapshot is not ready yet, in the two frames after the
                                // picker opens, the gesture is dropped and nothing is sampled.
                                val bitmap = frame.value ?: return@awaitEachGesture
                                var colour = colourUnder(bitmap, down.position)
                                loupe.value = down.position to colour
                                while (true) {
                                    // Follows only the first pointer. The loop ends when that
                                    // pointer lifts or is missing from the event, and the colour
                                    // under its last position becomes the sample.
                                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    change.consume()
                                    colour = colourUnder(bitmap, change.position)
                                    loupe.value = change.position to colour
                                    if (!change.pressed) break
                                }
                                loupe.value = null
                                // Reports the colour under the last position reached, after the
                                // loupe has been hidden.
                                onSample(colour)
                            }
                            placingSticker -> {
                                var moved = false
                                // Runs until every pointer is up. Moves and pinches go to the
                                // callbacks, and only a gesture that never moved counts as a tap
                                // below.
                                while (true) {
                                    val event = awaitPointerEvent()
                                    val pressed = event.changes.filter { it.pressed }
                                    if (pressed.isEmpty()) break
                                    // With no sticker to place, events are read but ignored, and
                                    // the gesture can still end as a tap.
                                    if (placed.value == null) continue
                                    // Two or more fingers scale and rotate the sticker by the
                                    // change since the last event, and also rule out a tap.
                                    if (pressed.size > 1) {
                                        moved = true
                                        onStickerTransform(event.calculateZoom(), event.calculateRotation())
                                        event.changes.forEach { it.consume() }
                                        continue
                                    }
                                    val change = pressed.first()
                                    // Dragging starts only after the pointer leaves touch slop
                                    // around the down. From then on each event reports only its
                                    // own delta, so the slop distance itself is never applied to
                                    // the sticker.
                                    if (!moved &&
                                        (change.position - down.position).getDistance() > viewConfiguration.touchSlop
                                    ) {
                                        moved = true
                                    }
                                    if (moved) {
                                        val delta = change.position - change.previousPosition
                                        onStickerMove(delta.x, delta.y)
                                        change.consume()
                                    }
                                }
                                // A still gesture is a tap, and a second tap within touch slop on
                                // both axes and within the double-tap timeout is a double tap.
                                // With slop above 4 px and a 300 ms timeout, taps at (100, 200) at
                                // 1000 ms and (104, 203) at 1200 ms give onPlacementTap, then
                                // onPlacementDoubleTap.
                                if (!moved) {
                                    val now = down.uptimeMillis
                                    val point = at(down.position)
                                    val near =
                                        abs(down.position.x - lastPlacementTap[0]) < viewConfiguration.touchSlop &&
                                            abs(down.position.y - lastPlacementTap[1]) < viewConfiguration.touchSlop
                                    if (near && now - lastPlacementTapAt[0] < viewConfiguration.doubleTapTimeoutMillis) {
                                        lastPlacementTapAt[0] = 0L
                                        onPlacementDoubleTap(point)
                                    } else {
                                        // A single tap records its time and place for the next tap
                                        // to compare against.
                                        lastPlacementTapAt[0] = now
                                        lastPlacementTap[0] = down.position.x
                                        lastPlacementTap[1] = down.position.y
                                        onPlacementTap(point)
                                    }
                                }
                            }
                            else -> {
                                snapping.value = false
                                // The down itself starts the stroke and is consumed, so later
                                // handlers see it as taken.
                                onBegin(at(down.position))
                                down.consume()
                                while (true) {
                                    val event = awaitPointerEvent()
                                    // A second finger turns the stroke into something else.
                                    if (event.changes.count { it.pressed } > 1) {
                                        // A cancelled stroke returns without onEnd, so the caller
                                        // sees onBegin followed only by onCancel.
                                        onCancel()
                                        return@awaitEachGesture
                                    }
                                    val change = event.changes.firstOrNull { it.id == down.id }
                                    // The lift itself adds no point; the last point sent is the
                                    // final move before release.
                                    if (change == null || !change.pressed) break
                                    change.consume()
                                    // Historical positions carry the samples batched since the
                                    // last event, so all of them reach onExtend in order, followed
                                    // by the current position.
                                    onExtend(change.historical.map { at(it.position) } + at(change.position))
                                }
                                // Reached when the first pointer lifts or is missing from an
                                // event.
                                onEnd()
                            }
                        }
                    }
                },
        ) {
            // All painting goes through drawSurfaceCanvas with the current view and state. Reading
            // snapping.value and loupe.value here makes the Canvas redraw when either changes.
            drawSurfaceCanvas(
                aspectRatio,
                outlinedStickers,
                activeSticker,
                scale,
                pan,
                backgroundColour,
                background,
                placeholder,
                layer,
                marks,
                stickerImages,
                remoteMarks,
                inProgressTool,
                inProgress,
                inProgressWidth,
                inProgressStrokeId,
                inProgressColor,
                growing,
                inProgressSettled,
                writing,
                caretOn,
                snapping.value,
                loupe.value,
            )
        }

        // The hover layer is a separate Spacer over the Canvas; hoverAt is read only inside its
        // drawBehind, so hover moves redraw only this layer.
        if (hover != null) {
            val badge = rememberVectorPainter(toolIcon(hover.tool))
            Spacer(
                Modifier.matchParentSize().drawBehind {
                    drawHoverLayer(hoverAt.value, aspectRatio, hover, badge, scale, pan)
                }
            )
        }

        // Handles appear only for an active sticker with placementHandle on, and their box is
        // built from surfaceSize, the size the Canvas fills.
        if (activeSticker != null && placementHandle) {
            PlacementChrome(
                activeSticker,
                CanvasGeometry.viewed(
                    CanvasGeometry.box(surfaceSize.value.width.toFloat(), surfaceSize.value.height.toFloat(), aspectRatio),
                    scale,
                    pan.x,
                    pan.y,
                ),
                surfaceSize.value,
                onStickerTransform,
                onStickerDelete,
            )
        }
    }
}

// Callbacks that accept their arguments and do nothing.
private val ignoreFloatPairA: (Float, Float) -> Unit = { _, _ -> }

private val ignoreFloatPairB: (Float, Float) -> Unit = { _, _ -> }

private val ignorePointA: (NormalizedPoint) -> Unit = {}

private val ignorePointB: (NormalizedPoint) -> Unit = {}

private val ignoreId: (String) -> Unit = {}

private val ignoreActionA: () -> Unit = {}

private val ignoreIntA: (Int) -> Unit = {}

private val ignorePointC: (NormalizedPoint) -> Unit = {}

private val ignoreFlag: (Boolean) -> Unit = {}

private val ignoreActionB: () -> Unit = {}

private val ignoreIntB: (Int) -> Unit = {}

/** The stickers that can still be edited. */
internal fun readEditable(editable: State<List<Sticker>>): List<Sticker> = editable.value

internal fun readSnapping(snapping: MutableState<Boolean>): Boolean = snapping.value

internal fun writeSnapping(snapping: MutableState<Boolean>, value: Boolean) {
    snapping.value = value
}

internal fun readLastTapId(lastTapId: MutableState<String?>): String? = lastTapId.value

internal fun writeLastTapId(lastTapId: MutableState<String?>, value: String?) {
    lastTapId.value = value
}

internal fun readSurfaceSize(surfaceSize: MutableState<IntSize>): IntSize = surfaceSize.value

internal fun writeSurfaceSize(surfaceSize: MutableState<IntSize>, value: IntSize) {
    surfaceSize.value = value
}

internal fun readSnapshot(snapshot: MutableState<Bitmap?>): Bitmap? = snapshot.value

internal fun writeSnapshot(snapshot: MutableState<Bitmap?>, value: Bitmap?) {
    snapshot.value = value
}

internal fun readLoupe(loupe: MutableState<Pair<Offset, Int>?>): Pair<Offset, Int>? = loupe.value

internal fun writeLoupe(loupe: MutableState<Pair<Offset, Int>?>, value: Pair<Offset, Int>?) {
    loupe.value = value
}

/**
 * Reads and writes go straight to the CanvasZoom, the same object that DrawingSurface's scale and
 * pan delegate to.
 */
internal fun readScale(zoom: CanvasZoom): Float = zoom.scale

internal fun writeScale(zoom: CanvasZoom, value: Float) {
    zoom.scale = value
}

internal fun readPan(zoom: CanvasZoom): Offset = zoom.pan

internal fun writePan(zoom: CanvasZoom, value: Offset) {
    zoom.pan = value
}

internal fun readCaretOn(caretOn: State<Boolean>): Boolean = caretOn.value

internal fun readStylusHover(stylusHover: State<((Boolean) -> Unit)?>): ((Boolean) -> Unit)? = stylusHover.value

internal fun readStylusZoom(stylusZoom: State<(() -> Unit)?>): (() -> Unit)? = stylusZoom.value

internal fun readStylusColourStep(stylusColourStep: State<((Int) -> Unit)?>): ((Int) -> Unit)? = stylusColourStep.value

internal fun readZoomAspect(zoomAspect: State<CanvasAspectRatio>): CanvasAspectRatio = zoomAspect.value

private fun onSurfaceSizeChanged(
    surfaceSize: MutableState<IntSize>,
    size: IntSize,
) {
    writeSurfaceSize(surfaceSize, size)
}

/** Records the live content into [capture], then draws [capture] to the screen. */
private fun ContentDrawScope.drawCapturedContent(capture: GraphicsLayer) {
    capture.record { this@drawCapturedContent.drawContent() }
    drawLayer(capture)
}

internal fun DrawScope.drawHoverLayer(
    hoverAt: Offset?,
    aspectRatio: CanvasAspectRatio,
    hover: HoverPreview,
    badge: VectorPainter,
    scale: Float,
    pan: Offset,
) {
    // Nothing is drawn while hoverAt is null, that is, while the pen is away or touching; the
    // preview is sized from the zoomed box width, not the surface width.
    if (hoverAt == null) return
    val box = CanvasGeometry.box(size.width, size.height, aspectRatio)
    drawHoverPreview(
        hover,
        hoverAt,
        // Width of the canvas box as it is currently zoomed and panned.
        CanvasGeometry.viewed(box, scale, pan.x, pan.y).width,
        badge,
    )
}

/**
 * The handles a selected sticker keeps: one to turn and resize it, one to remove it. They sit at
 * the frame's two top corners.
 */
@Composable
private fun PlacementChrome(
    sticker: Sticker,
    box: CanvasGeometry.Box,
    surface: IntSize,
    onTransform: (anchoredScale: Float, rotationDegrees: Float) -> Unit,
    onDelete: () -> Unit,
) {
    val removeLabel = stringResource(R.string.sticker_remove)
    val turnLabel = stringResource(R.string.sticker_turn_resize)
    val density = LocalDensity.current
    // Handle diameter in pixels.
    val handle = with(density) { 36.dp.toPx() }

    // The frame extends past the sticker by frameGrowth on every side.
    val growth = frameGrowth(box, sticker)
    // Example: a 200-pixel-wide sticker with aspect ratio 2 and no visible frame gives spanX 200
    // and spanY 100.
    val spanX = CanvasGeometry.toSurfaceWidth(box, sticker.width) + growth * 2f
    // Height follows the sticker's aspect ratio.
    val spanY = CanvasGeometry.toSurfaceWidth(box, sticker.width) / sticker.aspectRatio + growth * 2f
    val centreX = CanvasGeometry.toSurfaceX(box, sticker.center.x)
    val centreY = CanvasGeometry.toSurfaceY(box, sticker.center.y)

    // Rotation is about the sticker centre, as in drawSticker and drawPlacementFrame. At 90° the
    // top-left corner offset (-100, -50) of that example lands at (centreX + 50, centreY - 100).
    val radians = Math.toRadians(sticker.rotationDegrees.toDouble())
    val cosine = cos(radians).toFloat()
    val sine = sin(radians).toFloat()

    // The turn handle sits at the rotated frame's top-left corner, kept inside the surface.
    val turnAnchor = keepInside(
        surface,
        rotatedOffset(centreX, cosine, sine, centreY, -spanX / 2f, -spanY / 2f),
        handle / 2f,
        handle / 2f,
    )
    // Top-left of the handle box, held in State with the centre and the callback, so the drag
    // handler, installed once by pointerInput(Unit), reads current values after the sticker moves
    // or turns.
    val turnAt = rememberUpdatedState(Offset(turnAnchor.x - handle / 2f, turnAnchor.y - handle / 2f))
    val center = rememberUpdatedState(Offset(centreX, centreY))
    val onTransformState = rememberUpdatedState(onTransform)

    Box(
        modifier =
            Modifier
                .offset { handleIntOffset(turnAt, this) }
                .size(36.dp)
                .shadow(elevation = 4.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(NibiColors.surface)
                .semantics(mergeDescendants = false) { turnLabelSemantics(turnLabel, this) }
                .pointerInput(Unit) {
                    // Each gesture builds a PlacementChromeDragHandler over the turn corner, the
                    // centre and the transform callback states.
                    awaitEachGesture { with(PlacementChromeDragHandler(turnAt, center, onTransformState)) { invoke() } }
                }
                .drawBehind { drawTurnHandle() },
    )

    // The delete handle sits at the rotated frame's top-right corner.
    val removeAnchor = keepInside(
        surface,
        rotatedOffset(centreX, cosine, sine, centreY, spanX / 2f, -spanY / 2f),
        handle / 2f,
        handle / 2f,
    )

    // The delete handle's offset centres the box on removeAnchor, which is clamped inside the
    // surface in the same way as the turn handle.
    Box(
        modifier =
            Modifier
                .offset { removeHandleIntOffset(removeAnchor, handle, this) }
                .size(36.dp)
                .shadow(elevation = 4.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(NibiColors.moss)
                .semantics(mergeDescendants = false) { removeLabelSemantics(removeLabel, this) }
                .pointerInput(Unit) {
                    // Each gesture builds a PlacementChromeDeleteHandler around onDelete.
                    awaitEachGesture {
                        with(PlacementChromeDeleteHandler(onDelete)) { invoke() }
                    }
                }
                .drawBehind { drawRemoveCross() },
    )
}

// Rotates the offset (dx, dy) by the given cos / sin around the centre.
private inline fun rotatedOffset(
    centreX: Float, 
    cos: Float, 
    sin: Float, 
    centreY: Float, 
    dx: Float,
    dy: Float,
): Offset = Offset(
    x = dx * cos + centreX - dy * sin,
    y = centreY + dx * sin + dy * cos,
)

// Clamps the point so a box of the given half extents stays inside the surface.
private inline fun keepInside(
    surface: IntSize,
    point: Offset,
    halfWidth: Float,
    halfHeight: Float,
): Offset = Offset(
    x = point.x.coerceIn(halfWidth, maxOf(halfWidth, surface.width - halfWidth)),
    y = point.y.coerceIn(halfHeight, maxOf(halfHeight, surface.height - halfHeight)),
)

/** Offset of the turn handle, rounded to whole pixels. */
internal inline fun handleIntOffset(handleAt: State<Offset>, density: Density): IntOffset = IntOffset(
    x = handleOffset(handleAt).x.roundToInt(),
    y = handleOffset(handleAt).y.roundToInt(),
)

inline fun turnLabelSemantics(label: String, semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    semanticsPropertyReceiver.contentDescription = label
}

internal inline fun handleOffset(handleAt: State<Offset>): Offset = handleAt.value

internal inline fun centreOffset(centre: State<Offset>): Offset = centre.value

internal inline fun transformOf(transform: State<(Float, Float) -> Unit>) = transform.value

inline fun DrawScope.drawTurnHandle() {
    val ink = NibiColors.moss
    // Arc radius is 26% of the smaller side: in a 36 dp handle at density 3 (108 px) that is about
    // 28 px.
    val r = size.minDimension * 0.26f
    val c = Offset(x = size.width / 2f, y = size.height / 2f)
    // Two opposing arcs
    drawArc(
        color = ink,
        startAngle = 200f,
        sweepAngle = 120f,
        useCenter = false,
        topLeft = Offset(x = c.x - r, y = c.y - r),
        size = Size(width = r * 2, height = r * 2),
        style = DrawStroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
    )
    // Starts 180° after the first arc, so the two 120° arcs sit opposite each other with a 60° gap
    // on each side.
    drawArc(
        color = ink,
        startAngle = 20f,
        sweepAngle = 120f,
        useCenter = false,
        topLeft = Offset(x = c.x - r, y = c.y - r),
        size = Size(width = r * 2, height = r * 2),
        style = DrawStroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
    )
    // Tiny arrowheads — drawn as small circles.
    drawCircle(color = ink, radius = 2.dp.toPx(), center = Offset(x = c.x + r * 0.94f, y = c.y - r * 0.34f))
    // Each dot sits 20° past the end of one arc: (0.94r, -0.34r) lies at 340°, just after the
    // first arc ends at 320°, and this mirrored dot lies at 160°, after the second arc ends at
    // 140°.
    drawCircle(color = ink, radius = 2.dp.toPx(), center = Offset(x = c.x - r * 0.94f, y = c.y + r * 0.34f))
}

/** Offset of the remove handle, centred on [removeCorner]. */
inline fun removeHandleIntOffset(
    removeCorner: Offset, 
    handle: Float, 
    density: Density
): IntOffset = IntOffset(
    x = (removeCorner.x - handle / 2f).roundToInt(),
    y = (removeCorner.y - handle / 2f).roundToInt(),
)

inline fun removeLabelSemantics(
    label: String, 
    semanticsPropertyReceiver: SemanticsPropertyReceiver
) {
    semanticsPropertyReceiver.contentDescription = label
}

inline fun DrawScope.drawRemoveCross() {
    val ink = NibiColors.onMoss
    // Each diagonal spans ±20% of the smaller side from the centre, so the X is about 40% as wide
    // as the handle.
    val r = size.minDimension * 0.2f
    val c = Offset(x = size.width / 2f, y = size.height / 2f)
    // Only its width and cap are used, passed to the two drawLine calls.
    val stroke = DrawStroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
    drawLine(
        ink,
        Offset(c.x - r, c.y - r),
        Offset(c.x + r, c.y + r),
        strokeWidth = stroke.width,
        cap = stroke.cap
    )
    drawLine(
        ink,
        start = Offset(c.x - r, c.y + r), 
        end = Offset(c.x + r, c.y - r), 
        strokeWidth = stroke.width, 
        cap = stroke.cap)
}

// --- Glyph painters ---------------------------------------------------------------------------

/**
 * Paint a text sticker into its [box] on the given [DrawScope]. Uses
 * `drawContext.canvas.nativeCanvas` to reach a raw `android.graphics.Canvas` for
 * [TextPainter.paint].
 *
 * The Canvas state is saved + restored around the paint so we do not leak transforms or clip
 * regions. A non-positive box is a no-op. [caret] is passed through to the painter.
 */
internal fun DrawScope.drawText(
    box: CanvasGeometry.Box, 
    sticker: Sticker, 
    caret: Boolean = false
) {
    // A zero-sized box has nothing to paint.
    if (box.width <= 0f || box.height <= 0f) return
    val canvas = drawContext.canvas.nativeCanvas
    val saved = canvas.save()
    // Moves the origin to the box's top-left, so the painter works in box-local pixels with the
    // box size as its extent.
    canvas.translate(box.left, box.top)
    TextPainter.paint(canvas, sticker, box.width, box.height, caret)
    canvas.restoreToCount(saved)
}

/**
 * Replays [marks] into [box]: ink strokes, text stickers, and image stickers whose bitmaps are
 * present in [stickerImages].
 */
fun DrawScope.drawMarks(
    box: CanvasGeometry.Box,
    aspectRatio: CanvasAspectRatio,
    marks: List<Mark>,
    stickerImages: Map<String, ImageBitmap>
) {
    // List order is paint order, so later marks cover earlier ones. Text takes precedence over an
    // image on the same sticker, and an image sticker whose bitmap is not yet decoded is skipped
    // for this frame.
    marks.forEach { mark ->
        when (mark) {
            is Mark.Ink -> drawStroke(box, mark.stroke)
            is Mark.Image if mark.sticker.text != null -> drawText(box, mark.sticker)
            is Mark.Image -> {
                stickerImages[mark.sticker.imageId]?.let {
                    drawSticker(box, aspectRatio, mark.sticker, it)
                }
            }
        }
    }
}

/** Paints one sticker — its whole object at its size/rotation, framed by its border. */
internal fun DrawScope.drawSticker(
    box: CanvasGeometry.Box,
    aspectRatio: CanvasAspectRatio,
    sticker: Sticker,
    image: ImageBitmap
) {
    // Width is the sticker's normalized width scaled to the box, and height follows its aspect
    // ratio, so a width of 300 px with aspect 1.5 gives 200 px.
    val width = CanvasGeometry.toSurfaceWidth(box, sticker.width)
    val height = width / sticker.aspectRatio
    val centreX = CanvasGeometry.toSurfaceX(box, sticker.center.x)
    val centreY = CanvasGeometry.toSurfaceY(box, sticker.center.y)
    drawIntoCanvas {
        val nativeCanvas = it.nativeCanvas
        val saved = nativeCanvas.save()
        // Rotating the canvas about the centre lets the frame rectangle be laid out axis-aligned;
        // restoreToCount below undoes the rotation before later marks are drawn.
        nativeCanvas.rotate(sticker.rotationDegrees, centreX, centreY)
        FramedImagePainter.paint(
            nativeCanvas,
            image.asAndroidBitmap(),
            RectF(
                centreX - width / 2f,
                centreY - height / 2f,
                centreX + width / 2f,
                centreY + height / 2f
            ),
            sticker.frame
        )
        nativeCanvas.restoreToCount(saved)
    }
}

/** Outlines the area a sticker (with its frame) occupies, adding corner handles while it is held. */
internal fun DrawScope.drawPlacementFrame(
    box: CanvasGeometry.Box,
    sticker: Sticker,
    held: Boolean = true
) {
    // Same size rule as PlacementChrome: the outline is the sticker plus frameGrowth on each side,
    // so the handles and the outline share corners.
    val grow = frameGrowth(box, sticker)
    val inner = CanvasGeometry.toSurfaceWidth(box, sticker.width)
    val width = grow * 2f + inner
    val height = inner / sticker.aspectRatio + grow * 2f
    val centreX = CanvasGeometry.toSurfaceX(box, sticker.center.x)
    val centreY = CanvasGeometry.toSurfaceY(box, sticker.center.y)
    val left = centreX - width / 2f
    val top = centreY - height / 2f
    // Rotates the outline and its corner dots about the sticker centre, as drawSticker rotates the
    // image.
    rotate(sticker.rotationDegrees, Offset(centreX, centreY)) {
        // An outline that is not held uses a thinner line at 55% alpha.
        drawRect(
            color = if (held) NibiColors.moss else NibiColors.moss.copy(alpha = 0.55f),
            topLeft = Offset(left, top),
            size = Size(width, height),
            style = DrawStroke(width = (if (held) 2f else 1.5f).dp.toPx())
        )
        if (held) {
            listOf(
                Offset(left, top),
                Offset(left + width, top),
                Offset(left, top + height),
                Offset(left + width, top + height)
            ).forEach { drawCircle(NibiColors.moss, 6.dp.toPx(), it) }
        }
    }
}

/** Extra surface space a visible image frame adds on each side of the sticker. */
private fun frameGrowth(box: CanvasGeometry.Box, sticker: Sticker): Float {
    // A frame adds space only when it is visible and the sticker has an image; otherwise the
    // growth is 0.
    val frame = sticker.frame?.takeIf { it.isVisible && sticker.hasImage } ?: return 0f
    val width = CanvasGeometry.toSurfaceWidth(box, sticker.width)
    // frame.width scales the shorter side: a width of 300 px, aspect 1.5 (height 200) and
    // frame.width 0.05 give 10 px per side.
    return frame.width * min(width, width / sticker.aspectRatio)
}

/** Paints one ink stroke scaled into [box]; skipped while the box has no area. */
internal fun DrawScope.drawStroke(box: CanvasGeometry.Box, stroke: Stroke) {
    if (box.width <= 0f || box.height <= 0f) return
    drawIntoCanvas {
        val nativeCanvas = it.nativeCanvas
        val saved = nativeCanvas.save()
        // Moves the origin to the box corner, so StrokePainter works in box-local pixels.
        nativeCanvas.translate(box.left, box.top)
        StrokePainter.paint(nativeCanvas, stroke, box.width, box.height)
        nativeCanvas.restoreToCount(saved)
    }
}

/** Decodes the bitmaps referenced by [paths] (imageId → file path). */
@Composable
private fun rememberStickerImages(paths: Map<String, String>): Map<String, ImageBitmap> =
    produceState(initialValue = emptyMap<String, ImageBitmap>(), paths) {
        // Decoding runs on the IO dispatcher, and files that fail to decode give null and are left
        // out of the map. When paths change, the previous map stays until the new one is ready.
        value = withContext(Dispatchers.IO) {
            paths.mapNotNull { (imageId, path) ->
                BitmapFactory.decodeFile(path)?.let { imageId to it.asImageBitmap() }
            }.toMap()
        }
    }.value
