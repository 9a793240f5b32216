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
    val background = rememberCanvasBackground(backgroundPath)
    rememberUpdatedState(editableStickers)
    val placed = rememberUpdatedState(activeSticker)
    val snapping = remember { mutableStateOf(false) }
    val stamp = remember { longArrayOf(0L) }
    val pending = remember { mutableStateOf<Any?>(null) }
    val lastPlacementTap = remember { floatArrayOf(0f, 0f) }
    val lastPlacementTapAt = remember { longArrayOf(0L) }
    val surfaceSize = remember { mutableStateOf(IntSize.Zero) }
    /** The drawing, recorded into a layer while the eye-drop is open. */
    val drawing = rememberGraphicsLayer()
    /** The drawing as the eye-drop sees it. Null until it has been taken. */
    val frame = remember { mutableStateOf<Bitmap?>(null) }
    /** Where the loupe is and the colour under it. */
    val loupe = remember { mutableStateOf<Pair<Offset, Int>?>(null) }
    // Restarts whenever sampling flips. The old copy and loupe are cleared first, so closing the
    // picker drops them and reopening always takes a fresh copy.
    LaunchedEffect(sampling) {
        frame.value = null
        loupe.value = null
        if (!sampling) return@LaunchedEffect
        // Let two frames pass so the layer holds a finished recording.
        withFrameNanos {}
        withFrameNanos {}
        // Copied into an immutable ARGB_8888 bitmap so getPixel can read it for the whole time the
        // picker stays open.
        frame.value =
            drawing.toImageBitmap().asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false)
    }
    val stickerImages = rememberStickerImages(stickerPaths)
    val layer = remember { MarkLayer() }
    val growing = remember { GrowingStroke() }
    // A local view is remembered per aspect ratio, so changing the ratio resets its pinch and pan.
    // It is not used when a zoom is passed in.
    val view = zoom ?: remember(aspectRatio) { CanvasZoom() }
    var scale by view::scale
    val pan by view::pan
    val caretOn by
        produceState(initialValue = true, writing) {
            // The caret always starts visible whenever writing changes, then toggles every 530ms.
            value = true
            if (!writing) return@produceState
            while (true) {
                delay(CARET_BLINK_MILLIS)
                value = !value
            }
        }
    /** Where the stylus hovers, null while it is away or touching. */
    val hoverAt = remember { mutableStateOf<Offset?>(null) }
    val stylusHover by rememberUpdatedState(onStylusHover)
    val stylusZoom by rememberUpdatedState(onStylusZoom)
    val stylusColourStep by rememberUpdatedState(onStylusColourStep)
    val zoomAspect by rememberUpdatedState(aspectRatio)

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { surfaceSize.value = it }
            .pointerInput(Unit) {
                var zoomAnchor: Offset? = null
                var zoomStart = 1f to Offset.Zero
                var zooming = false
                var colouring = false
                var stepped = 0
                var buttonSince: Long? = null
                // Pen travel for one e-fold of zoom, and for one palette step.
                val perE = 100.dp.toPx()
                val perColour = 20.dp.toPx()
                awaitPointerEventScope {
                    while (true) {
                        // Runs in the Initial pass so the stylus handler sees each event before
                        // the canvas below it; consuming a change here keeps that handler from
                        // also drawing a stroke with the barrel button held.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val change = event.changes.firstOrNull() ?: continue
                        if (change.type != PointerType.Stylus) continue
                        when (event.type) {
                            PointerEventType.Enter -> stylusHover(true)
                            PointerEventType.Exit -> stylusHover(false)
                        }
                        // Hover is cleared on exit and while the tip touches, so the preview shows
                        // only while hovering.
                        hoverAt.value =
                            if (event.type == PointerEventType.Exit || change.pressed) null else change.position
                        if (event.buttons.isSecondaryPressed) {
                            val anchor = zoomAnchor
                            // The first event with the button held only records the anchor, scale
                            // and pan; nothing moves until a later event.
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
                            // The direction is chosen once per press, after 20dp of travel.
                            // Vertical is tested first, so a diagonal past the threshold on both
                            // axes becomes a zoom.
                            if (!zooming && !colouring) {
                                if (abs(travel.y) >= perColour) {
                                    zooming = true
                                } else if (abs(travel.x) >= perColour) {
                                    colouring = true
                                }
                            }
                            if (zooming) {
                                // Exponential in vertical travel, with upward movement zooming in:
                                // 100dp up multiplies the starting scale by e (about 2.72), and
                                // 100dp down divides it by e (about 0.37). Pan is left as it was.
                                scale = zoomStart.first * exp(-travel.y / perE)
                                change.consume()
                            } else if (colouring) {
                                // toInt truncates toward zero, so 45dp right gives 2 steps and
                                // 25dp left gives -1. Only the change since the last report is
                                // passed on, so each step fires once and moving back steps the
                                // other way.
                                val steps = (travel.x / perColour).toInt()
                                if (steps != stepped) {
                                    stylusColourStep(steps - stepped)
                                    stepped = steps
                                }
                                change.consume()
                            }
                        } else if (buttonSince != null) {
                            // A press without travel is a click of the barrel button.
                            if (!zooming && !colouring) stylusZoom()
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
        val drawnThroughCamera: Modifier =
            Modifier.fillMaxSize().then(
                if (sampling) {
                    // While sampling, the content is recorded into the layer and drawn from it;
                    // the layer is what gets copied for the eye-drop.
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
                    fun at(position: Offset): NormalizedPoint =
                        CanvasGeometry.toNormalized(
                            CanvasGeometry.viewed(
                                CanvasGeometry.box(size.width, size.height, aspectRatio),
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
                .pointerInput(aspectRatio, placingSticker, sampling) {
                    fun at(position: Offset): NormalizedPoint =
                        CanvasGeometry.toNormalized(
                            CanvasGeometry.viewed(
                                CanvasGeometry.box(size.width, size.height, aspectRatio),
                                scale,
                                pan.x,
                                pan.y,
                            ),
                            position.x,
                            position.y,
                        )
                    // Clamped to the bitmap, so a finger on or past the edge reads the border
                    // pixel.
                    fun colourUnder(bitmap: Bitmap, position: Offset): Int =
                        bitmap.getPixel(
                            position.x.toInt().coerceIn(0, bitmap.width - 1),
                            position.y.toInt().coerceIn(0, bitmap.height - 1),
                        )
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        when {
                            // Fill taps are taken by the handler above.
                            fillMode -> Unit
                            sampling -> {
                                // Until the copy has been taken, a touch in sampling mode does
                                // nothing.
                                val bitmap = frame.value ?: return@awaitEachGesture
                                var colour = colourUnder(bitmap, down.position)
                                loupe.value = down.position to colour
                                while (true) {
                                    // Follows the first finger only. The colour reported on lift
                                    // is the one under its last position, and the loupe is cleared
                                    // before onSample runs.
                                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    change.consume()
                                    colour = colourUnder(bitmap, change.position)
                                    loupe.value = change.position to colour
                                    if (!change.pressed) break
                                }
                                loupe.value = null
                                onSample(colour)
                            }
                            placingSticker -> {
                                var moved = false
                                while (true) {
                                    val event = awaitPointerEvent()
                                    val pressed = event.changes.filter { it.pressed }
                                    if (pressed.isEmpty()) break
                                    // With no active sticker the touch is tracked but not acted
                                    // on; a release without movement still counts as a tap.
                                    if (placed.value == null) continue
                                    // Two or more fingers pinch and rotate. This marks the gesture
                                    // as moved, so lifting is never taken for a tap.
                                    if (pressed.size > 1) {
                                        moved = true
                                        onStickerTransform(event.calculateZoom(), event.calculateRotation())
                                        event.changes.forEach { it.consume() }
                                        continue
                                    }
                                    val change = pressed.first()
                                    // One finger starts moving only after passing touch slop.
                                    // After that each event's own delta is sent, so the travel
                                    // inside the slop is never applied.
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
                                if (!moved) {
                                    val now = down.uptimeMillis
                                    val point = at(down.position)
                                    val near =
                                        abs(down.position.x - lastPlacementTap[0]) < viewConfiguration.touchSlop &&
                                            abs(down.position.y - lastPlacementTap[1]) < viewConfiguration.touchSlop
                                    // A double tap needs the second down within touch slop on each
                                    // axis and within the double-tap timeout, both measured from
                                    // the previous down.
                                    if (near && now - lastPlacementTapAt[0] < viewConfiguration.doubleTapTimeoutMillis) {
                                        // Clearing the time makes a third quick tap start a new
                                        // pair instead of making another double tap.
                                        lastPlacementTapAt[0] = 0L
                                        onPlacementDoubleTap(point)
                                    } else {
                                        lastPlacementTapAt[0] = now
                                        lastPlacementTap[0] = down.position.x
                                        lastPlacementTap[1] = down.position.y
                                        onPlacementTap(point)
                                    }
                                }
                            }
                            else -> {
                                snapping.value = false
                                onBegin(at(down.position))
                                down.consume()
                                while (true) {
                                    val event = awaitPointerEvent()
                                    // A second finger turns the stroke into something else.
                                    if (event.changes.count { it.pressed } > 1) {
                                        onCancel()
                                        return@awaitEachGesture
                                    }
                                    val change = event.changes.firstOrNull { it.id == down.id }
                                    // Lifting the first finger, or losing it from the event, ends
                                    // the stroke normally.
                                    if (change == null || !change.pressed) break
                                    change.consume()
                                    // Historical samples are included so fast strokes keep their
                                    // intermediate points; all of them arrive in a single call.
                                    onExtend(change.historical.map { at(it.position) } + at(change.position))
                                }
                                onEnd()
                            }
                        }
                    }
                },
        ) {
            drawSurface(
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

        // A separate layer above the canvas. hoverAt is read only while drawing, so hover movement
        // redraws this layer without recomposing.
        if (hover != null) {
            val badge = rememberVectorPainter(toolIcon(hover.tool))
            Spacer(
                Modifier.matchParentSize().drawBehind {
                    drawHover(hoverAt.value, aspectRatio, hover, badge, scale, pan)
                }
            )
        }

        if (activeSticker != null && placementHandle) {
            PlacementChrome(
                activeSticker,
                CanvasGeometry.viewed(
                    CanvasGeometry.box(surfaceSize.value.width, surfaceSize.value.height, aspectRatio),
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
