package app.pritanix.feature.canvas

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.domain.drawing.Brushes
import app.pritanix.domain.drawing.Tool
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.ColourMath
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.TextFont
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceIn
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import android.graphics.Bitmap
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.key
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import app.pritanix.core.ui.asString
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import app.pritanix.core.ui.UiText
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontFamily
import app.pritanix.core.drawing.TextPainter

/**
 * Wheel order is every offered brush in the order Brushes.offered gives, then Write, then Image
 * last.
 */
val wheelItems: List<WheelItem> = Brushes.offered.map { WheelItem.Brush(it) } + WheelItem.Write + WheelItem.Image

private const val FAN_ROW_MILLIS = 260
private const val ROW_RISE = 22f
private const val BORDER_ON_FAN = 0.12f
private const val FONTS_VISIBLE = 9
private const val READABLE_ON_DARK = 0.12
private const val SLIDER_ROW_MARGIN = 3f

// Tall enough for the rows of the brush fan.
val FanHeight = Dp(fanHeight(fanRowsFor(WheelItem.Brush(Tool.BRUSH))))

val bottomBandHeight = 96.dp

private val SliderInset = 40.dp

internal val PaletteReach = 24.dp

fun WheelItem.icon(): ImageVector =
    when (this) {
        WheelItem.Write -> NibiIcons.type
        WheelItem.Image -> NibiIcons.imagePlus
        is WheelItem.Brush -> toolIcon(tool)
    }

/**
 * An exhaustive when with no else branch, so a new Tool value will not compile until it gets an
 * icon here and a name in toolNameRes.
 */
fun toolIcon(tool: Tool): ImageVector =
    when (tool) {
        // PEN and MARKER share one icon, so only the label tells these two apart.
        Tool.PEN -> NibiIcons.marker
        Tool.PENCIL -> NibiIcons.pencil
        Tool.BRUSH -> NibiIcons.brush
        Tool.MARKER -> NibiIcons.marker
        Tool.CALLIGRAPHY -> NibiIcons.penTool
        Tool.AIRBRUSH -> NibiIcons.sprayCan
        Tool.HIGHLIGHTER -> NibiIcons.highlighter
        Tool.FILL -> NibiIcons.paintBucket
        Tool.ERASER -> NibiIcons.eraser
    }

/**
 * Returns only the resource id, so it can be used outside composition.
 */
@StringRes
fun WheelItem.labelRes(): Int =
    when (this) {
        WheelItem.Write -> R.string.tool_write
        WheelItem.Image -> R.string.tool_image
        is WheelItem.Brush -> toolNameRes(tool)
    }

/**
 * stringResource only works inside composition.
 */
@Composable
fun WheelItem.label(): String = stringResource(labelRes())

@StringRes
fun toolNameRes(tool: Tool): Int =
    when (tool) {
        Tool.PEN -> R.string.tool_pen
        Tool.PENCIL -> R.string.tool_pencil
        Tool.BRUSH -> R.string.tool_brush
        Tool.MARKER -> R.string.tool_marker
        Tool.CALLIGRAPHY -> R.string.tool_calligraphy
        Tool.AIRBRUSH -> R.string.tool_airbrush
        Tool.HIGHLIGHTER -> R.string.tool_highlighter
        Tool.FILL -> R.string.tool_fill
        Tool.ERASER -> R.string.tool_eraser
    }

/** How far up the button has to be swiped before the swipe counts as a send. */
private val SWIPE_TO_SEND = 48.dp

/**
 * The radial menu's centre: it wears the front card's own mark, and tapping it opens or closes the
 * tool ring.
 *
 * Its border is [NibiColors.moss], and the glyph is tinted with the card's ink, lifted by
 * [readableOnDark] when it is too dark.
 *
 * @param icon the front card's mark.
 * @param inkArgb the front card's ink, or null for the app's own text colour.
 * @param open whether the ring is open, for the accessibility label.
 * @param onSwipeUp called when the button is swiped up past [SWIPE_TO_SEND]; null disables the swipe.
 */
@Composable
fun CenterToolButton(
    icon: ImageVector,
    inkArgb: Int?,
    label: String,
    open: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    onSwipeUp: (() -> Unit)? = null,
) {
    val tint = inkArgb?.let { Color(readableOnDark(it)) } ?: NibiColors.textPrimary
    val description =
        stringResource(if (open) R.string.canvas_tools_close else R.string.canvas_tools_open, label)
    // Negative is up.
    val lift = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val throwAtPx = with(LocalDensity.current) { SWIPE_TO_SEND.toPx() }

    // Without onSwipeUp the centre does not react to drags at all.
    val swipe =
        if (onSwipeUp == null) {
            Modifier
        } else {
            // Keyed on onSwipeUp so a new callback restarts the detector rather than calling a
            // stale one.
            Modifier.pointerInput(onSwipeUp) {
                var dragged = 0f
                detectVerticalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragCancel = {
                        scope.launch { lift.animateTo(0f) }
                    },
                    onDragEnd = {
                        val thrown = dragged <= -throwAtPx
                        scope.launch { lift.animateTo(0f) }
                        if (thrown) {
                            // The spring-back is already launched, so the button returns to rest
                            // whether or not the send happens.
                            onSwipeUp()
                        }
                    },
                ) { change, amount ->
                    change.consume()
                    // The amount is negative while the finger moves up.
                    dragged += amount
                    scope.launch {
                        // The button follows the finger upward only as far as the threshold and
                        // never below its rest point, while dragged stays unclamped for the test
                        // at drag end.
                        lift.snapTo(dragged.coerceIn(-throwAtPx, 0f))
                    }
                }
            }
        }

    Box(
        contentAlignment = Alignment.Center,
        modifier =
            modifier
                // Translation is drawn after layout and so moves nothing else.
                .graphicsLayer { translationY = lift.value }
                .then(swipe)
                .size(size)
                .clip(CircleShape)
                .background(NibiColors.background)
                .border(width = 3.dp, color = NibiColors.moss, shape = CircleShape)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = description },
    ) {
        // The Box carries the description, so the glyph stays silent to avoid it being read twice.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.42f),
            tint = tint,
        )
    }
}

/**
 * A colour lifted, if it is too dark, to the point where it is readable on the deck.
 */
fun readableOnDark(argb: Int): Int {
    // Lift until there is legible luminance. Never past white, and never darker than asked.
    val base = argb or 0xFF000000.toInt()
    var step = 0f

    // One channel of the opaque colour, moved `step` of the way towards 255.
    fun channel(shift: Int): Int {
        // Example: a channel of 32 at step 0.5 becomes 32 + 223 × 0.5 = 143.5, rounded to 144.
        val c = (base shr shift) and 0xFF
        return (c + (255 - c) * step).roundToInt().coerceIn(0, 255) shl shift
    }

    // A colour that is already light enough comes back unchanged, apart from being made opaque.
    var lifted = base
    // Each pass rebuilds the colour from base at a larger step, so lifts never compound, and the
    // step bound ends the loop even if the threshold is never met.
    while (ColourMath.luminance(lifted) < READABLE_ON_DARK && step < 1f) {
        step += 0.05f
        lifted = channel(16) or 0xFF000000.toInt() or channel(8) or channel(0)
    }
    return lifted
}

@Composable
fun RadialFan(
    item: WheelItem,
    tool: Tool,
    colorArgb: Int,
    width: Float,
    opacity: Float,
    palette: ShownPalette,
    onPaletteStep: (Int) -> Unit,
    onTool: (Tool) -> Unit,
    onWrite: () -> Unit,
    onImage: () -> Unit,
    onSize: (Float) -> Unit,
    onOpacity: (Float) -> Unit,
    onColour: (Int) -> Unit,
    onMoreColours: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    /**
     * The text being written — its font is an arc in its own right.
     */
    textLook: TextWriting = TextWriting("", textArgb = colorArgb),
    onFont: (TextFont) -> Unit = {},
    onTextColour: (Int) -> Unit = {},
    onBoxColour: (Int?) -> Unit = {},
    onBoxOpacity: (Float) -> Unit = {},
    onMoreTextColours: () -> Unit = {},
    onMoreBoxColours: () -> Unit = {},
    /**
     * The selected image's frame. Null when no image is selected.
     */
    imageFrame: ImageFrame? = null,
    onFrameColour: (Int?) -> Unit = {},
    onFrameWidth: (Float) -> Unit = {},
    onFrameCorner: (Float) -> Unit = {},
    onMoreFrameColours: () -> Unit = {},
) {
    // indexOf gives -1 for an item not in wheelItems, so such an item falls back to the first
    // position instead of an invalid index.
    val selectedItem = wheelItems.indexOf(item).coerceAtLeast(0)

    // The wheel only spins when the selected item changes. Spin to the nearest equivalent
    // position so a change takes the short way round rather than unwinding a full circle.
    val wheel = remember { Animatable(selectedItem.toFloat()) }
    LaunchedEffect(selectedItem) {
        wheel.animateTo(
            nearestTurn(wheel.value, selectedItem, wheelItems.size),
            spring(dampingRatio = 0.85f, stiffness = 500f),
        )
    }

    // The palette wheel spins to the new index the short way round whenever the index or the
    // count changes, and stays put when it is already there.
    val paletteSpin = remember { Animatable(palette.index.toFloat()) }
    LaunchedEffect(palette.index, palette.count) {
        val target = nearestTurn(paletteSpin.value, palette.index, palette.count)
        // When the index and count change but the turn stays the same, no animation starts.
        if (target != paletteSpin.value) {
            paletteSpin.animateTo(target, spring(dampingRatio = 0.85f, stiffness = 500f))
        }
    }
    // The pointer input is keyed once, so the values and callbacks it reads are routed through
    // `rememberUpdatedState` rather than capturing stale ones.
    val livePalette = rememberUpdatedState(palette)
    val paletteStepEvent = rememberUpdatedState(onPaletteStep)

    // The font wheel spins to the current font the same way, taking the nearest equivalent turn.
    val families = TextFont.entries
    val activeFamily = families.indexOf(textLook.font)
    val fontSpin = remember { Animatable(activeFamily.toFloat()) }
    LaunchedEffect(activeFamily) {
        fontSpin.animateTo(
            nearestTurn(fontSpin.value, activeFamily, families.size),
            spring(dampingRatio = 0.85f, stiffness = 500f),
        )
    }
    val textFontEvent = rememberUpdatedState(onFont)
    val toolEvent = rememberUpdatedState(onTool)
    val writeEvent = rememberUpdatedState(onWrite)
    val imageEvent = rememberUpdatedState(onImage)

    // The rows of the fan follow the item the wheel has settled nearest to.
    val nearest = wheelItems[settledTool(wheelItems.size, wheel.value)]
    val rows = fanRowsFor(nearest)

    // The apex each arc settles on, and how visible each is. Keyed by row so an arc's own motion
    // survives the arcs being added and removed beneath it.
    val apexes = remember {
        val initial = fanRowApexes(rows)
        // Rows with no apex start at 126, the same resting apex a row sinks back to when it is
        // hidden.
        FanRow.entries.associateWith { row -> Animatable(initial[row] ?: 126f) }
    }
    val shown = remember {
        // Visibility starts matched to the first rows, so the opening frame shows no fade-in.
        FanRow.entries.associateWith { row -> Animatable(if (rows.contains(row)) 1f else 0f) }
    }
    // The fan's height follows the rows that are open.
    val height = remember { Animatable(fanHeight(rows)) }

    // Changing rows cancels this effect's running launches and starts new ones from the current
    // values, so arcs redirect mid-motion without jumping.
    LaunchedEffect(rows) {
        val targets = fanRowApexes(rows)
        for (row in FanRow.entries) {
            val apex = apexes.getValue(row)
            val visible = shown.getValue(row)
            val target = targets[row]
            if (target != null) {
                // A row that only now appears starts below its apex and rises as it fades in.
                if (visible.value <= 0.01f) apex.snapTo(target - ROW_RISE)
                // Each animation is launched separately so all rows and the height move together;
                // awaiting animateTo in sequence would run them one after another.
                launch { apex.animateTo(target) }
                launch { visible.animateTo(1f) }
            } else if (visible.value > 0f || visible.isRunning) {
                // Rows already fully hidden and idle are skipped, so unchanged hidden rows start
                // no animations.
                launch { visible.animateTo(0f) }
                // 126 is the same resting apex used for rows that start out without one.
                launch { apex.animateTo(126f) }
            }
        }
        launch { height.animateTo(fanHeight(rows)) }
    }

    // Fill has no size to take and the eraser no opacity to set.
    val sizeAvailable = tool != Tool.FILL
    val opacityAvailable = tool != Tool.ERASER
    // The text box's opacity only matters once the box has a colour.
    val boxOpacityAvailable = textLook.backgroundArgb != null
    // The frame's width and corner only matter once the frame has a colour.
    val frameAvailable = imageFrame?.argb != null

    // Built once and reused across recompositions.
    val picture = remember { checkerboard() }

    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Reading height.value in the modifier recomposes the layout on each frame of the height
    // animation.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height.value.dp)
            .pointerInput(Unit) {
                // Gesture distances, in pixels.
                val reach = 40.dp.toPx()
                val step = 64.dp.toPx()
                awaitEachGesture {
                    radialFanGesture(
                        paletteSpin, scope, density, reach, fontSpin, wheel, step, families, shown, apexes,
                        livePalette, paletteStepEvent, textFontEvent, toolEvent, writeEvent, imageEvent,
                    )
                }
            },
    ) {
        val w = constraints.maxWidth.toFloat()
        val tall = constraints.maxHeight.toFloat()
        val geometry = ArcGeometry(w)
        val sliderStart = radialFanPx(density, SliderInset)
        val sliderEnd = w - sliderStart
        val enabledNow = rememberUpdatedState { row: FanRow ->
            radialFanSliderEnabled(sizeAvailable, opacityAvailable, boxOpacityAvailable, frameAvailable, row)
        }
        val setSliderNow = rememberUpdatedState { row: FanRow, value: Float ->
            radialFanSetSlider(onSize, onOpacity, onBoxOpacity, onFrameWidth, onFrameCorner, row, value)
        }
        val sliders = RadialFanPointerHandler(
            shown, geometry, apexes, density, enabledNow, sliderStart, sliderEnd, setSliderNow,
        )
        Canvas(Modifier.fillMaxSize().pointerInput(w, sliders)) {
            drawFan(
                geometry, w, shown, size.height, apexes, density, sliderStart, sliderEnd, colorArgb,
                imageFrame, textLook, picture, tool, width, opacity, sizeAvailable, opacityAvailable,
                boxOpacityAvailable, frameAvailable,
            )
        }

        // The wheel items along the flat arc at the thumb; the centred one stands where the
        // centre button was.
        val flat = ArcGeometry(w, 2f * w)
        val toolRow = tall - radialFanPx(density, FAN_TOOLS_UP.dp)
        val step = radialFanPx(density, 64.dp)
        toolWindow(wheelItems.size, wheel.value).forEach { (i, slot) ->
            val entry = wheelItems[i]
            val centred = abs(slot) < 0.5f
            val isSelected = entry == item
            val label = entry.label()
            val d = if (centred) 56.dp else 44.dp
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .offset { toolItemOffset(w / 2f + slot * step, d, flat, toolRow, density, this) }
                    .graphicsLayer { fadeLayerAlpha(1f - abs(slot) / 3f, this) }
                    .size(d)
                    .clip(CircleShape)
                    .background(NibiColors.surfaceElevated)
                    .border(3.dp, if (isSelected) NibiColors.moss else NibiColors.border, CircleShape)
                    .clickable(role = Role.Button) {
                        wheelItemTap(centred, isSelected, onClose, entry, onTool, onWrite, onImage)
                    }
                    .semantics { toolItemSemantics(label, isSelected, this) },
            ) {
                Icon(
                    imageVector = entry.icon(),
                    contentDescription = null,
                    modifier = Modifier.size(d * 0.45f),
                    tint = if (isSelected) Color(readableOnDark(colorArgb)) else NibiColors.textPrimary,
                )
            }
        }

        // Every palette row still showing: its swatches, a "none" entry for the box and border,
        // and the rainbow for more colours at the row's end.
        val xs = paletteSlotsX(w, density.density)
        FanRow.entries.filter { it.isPalette && radialFanShows(shown, it) }.forEach { row ->
            val (chosen, pick, more) = when (row) {
                FanRow.TEXT_COLOUR -> Triple(textLook.textArgb, textColourPicked(onTextColour), onMoreTextColours)
                FanRow.BOX_COLOUR -> Triple(textLook.backgroundArgb, onBoxColour, onMoreBoxColours)
                FanRow.BORDER_COLOUR -> Triple(imageFrame?.argb, onFrameColour, onMoreFrameColours)
                else -> Triple(colorArgb, colourPicked(onColour), onMoreColours)
            }
            val apex = radialFanRowY(tall, apexes, density, row)
            // The box and border rows make room for their "none" entry in front of the palette.
            val none = row == FanRow.BOX_COLOUR || row == FanRow.BORDER_COLOUR
            val rowXs = if (none) geometry.spread(13, xs.first(), xs.last()) else xs
            key(row) {
                Box(Modifier.fillMaxSize().graphicsLayer(rowFade(row, shown))) {
                    PaletteArc(
                        palette, paletteRotation(paletteSpin), if (none) rowXs.drop(1) else rowXs, apex,
                        geometry, chosen, swatchPicked(pick), more,
                    )
                    if (none) {
                        NoBoxSwatch(
                            chosen = chosen == null,
                            onClick = clearPick(pick),
                            modifier = Modifier.offset(swatchOffset(chosen, rowXs, geometry, apex, density)),
                            description = stringResource(
                                if (row == FanRow.BOX_COLOUR) R.string.fan_no_background else R.string.fan_no_border,
                            ),
                        )
                    }
                    // A colour the shown palette lacks shows as the rainbow's inner dot.
                    RainbowSwatch(
                        onClick = more,
                        modifier = Modifier.offset { lastItemOffset(rowXs, geometry, apex, density, this) },
                        current = chosen?.takeIf { it !in palette.palette.colours }?.let { Color(it) },
                    )
                }
            }
        }

        // The text's faces, turned on their own wheel.
        if (radialFanShows(shown, FanRow.FONTS)) {
            val apex = radialFanRowY(tall, apexes, density, FanRow.FONTS)
            val pitch = fontPitch(w, density)
            val sample = stringResource(R.string.fan_font_sample)
            Box(Modifier.fillMaxSize().graphicsLayer { fontsRowAlpha(shown, this) }) {
                toolWindow(families.size, fontSpin.value, FONTS_VISIBLE).forEach { (i, slot) ->
                    val face = families[i]
                    val fontLabel = stringResource(face.labelRes)
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .offset { arcItemOffset(w / 2f + slot * pitch, 44.dp, geometry, apex, density, this) }
                            .graphicsLayer { fadeLayerAlpha(1f - abs(slot) / (FONTS_VISIBLE / 2 + 1f), this) }
                            .size(44.dp)
                            .clickable { pickFont(onFont, face) }
                            .semantics { fontSemantics(fontLabel, face, textLook, this) },
                    ) {
                        Text(
                            text = sample,
                            color = if (face == textLook.font) NibiColors.moss else NibiColors.textPrimary,
                            fontFamily = FontFamily(TextPainter.typeface(face)),
                        )
                    }
                }
            }
        }

        // One screen-reader slider per slider row still showing.
        FanRow.entries.filter { it.isSlider && radialFanShows(shown, it) }.forEach { row ->
            SliderSemantics(
                label = stringResource(row.labelRes),
                value = radialFanSliderValue(tool, width, opacity, textLook, imageFrame, row),
                range = radialFanSliderMin(row)..1f,
                enabled = enabledNow.value(row),
                onValue = sliderChange(row, onSize, onOpacity, onBoxOpacity, onFrameWidth, onFrameCorner),
                modifier = Modifier.offset(sliderOffset(row, tall, apexes, density)).graphicsLayer(rowFade(row, shown)),
            )
        }
    }
}

// Empty callbacks used by the radial fan, the readers that pull the current palette and picker
// actions out of their state, and a check for whether a fan row is visible.

private fun radialFanShownPalette(shownPalette: State<ShownPalette>) = shownPalette.value
/**
 * Reading value at call time returns the newest lambda held in the State.
 */
private fun radialFanStepPalette(stepPalette: State<(Int) -> Unit>) = stepPalette.value
private fun radialFanPickFont(pickFont: State<(TextFont) -> Unit>) = pickFont.value
private fun radialFanPickTool(pickTool: State<(Tool) -> Unit>) = pickTool.value
private fun radialFanPickWrite(pickWrite: State<() -> Unit>) = pickWrite.value
private fun radialFanPickImage(pickImage: State<() -> Unit>) = pickImage.value
private fun onFontIgnored(it: TextFont) {}
private fun onIntIgnored(it: Int) {}
private fun onBoxedIntIgnored(it: Int?) {}
private fun onFloatIgnored(it: Float) {}
private fun onFirstIgnored() {}
private fun onSecondIgnored() {}
private fun onIndexIgnored(it: Int?) {}
private fun onAlphaIgnored(it: Float) {}
private fun onScaleIgnored(it: Float) {}
private fun onDismissIgnored() {}

// A row counts as shown once its animated alpha rises above 0.01.
private fun radialFanShows(rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>, row: FanRow): Boolean {
    // getValue throws NoSuchElementException when the map has no entry for the row, so every
    // FanRow must have an alpha.
    val alpha = rowAlpha.getValue(row)
    // The comparison is strict, so a fading row counts as hidden slightly before its alpha reaches
    // zero.
    return alpha.value > 0.01f
}

private fun radialFanPx(density: Density, dp: Dp): Float = with(density) { dp.toPx() }
/**
 * getValue throws NoSuchElementException when the row has no entry, so every FanRow drawn needs an
 * Animatable in rowAlpha; the same holds for rowApex below.
 */
private fun radialFanAlphaOf(
    rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    row: FanRow,
): Float = rowAlpha.getValue(row).value

/**
 * The apex is in dp and measured up from the bottom edge `tall`: with tall = 800px, apex 40dp and
 * density 2, the row sits at y = 720px.
 */
private fun radialFanRowY(
    tall: Float,
    rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    density: Density,
    row: FanRow,
) = tall - radialFanPx(density, rowApex.getValue(row).value.dp)

/** The row's current slider position as a 0f..1f fraction. */
private fun radialFanSliderValue(
    tool: Tool,
    width: Float,
    opacity: Float,
    textWriting: TextWriting,
    imageFrame: ImageFrame?,
    row: FanRow,
): Float = when (row) {
    FanRow.SIZE -> CanvasPalette.fractionOf(tool, width)
    FanRow.OPACITY -> opacity
    FanRow.BOX_OPACITY -> textWriting.boxOpacity
    // The frame's border width runs from 0 to 0.12; scale it to a fraction.
    FanRow.BORDER_WIDTH -> ((imageFrame?.width ?: 0f) / BORDER_ON_FAN).coerceIn(0f, 1f)
    // Used directly as the fraction and, unlike the border width, not clamped; a null frame reads
    // as 0.
    FanRow.CORNER_RADIUS -> imageFrame?.corner ?: 0f
    else -> 0f // no slider
}

/** Whether the row's slider currently accepts input. */
private fun radialFanSliderEnabled(
    sizeEnabled: Boolean,
    opacityEnabled: Boolean,
    boxOpacityEnabled: Boolean,
    borderEnabled: Boolean,
    row: FanRow,
): Boolean = when (row) {
    FanRow.SIZE -> sizeEnabled
    FanRow.OPACITY -> opacityEnabled
    FanRow.BOX_OPACITY -> boxOpacityEnabled
    // Corner radius and color accept input whatever the flags say.
    FanRow.CORNER_RADIUS -> true
    FanRow.BORDER_WIDTH -> borderEnabled
    else -> true
}

/** The row's slider lower bound: the opacity rows start at 3%, so they never write 0. */
internal fun radialFanSliderMin(row: FanRow): Float = when (row) {
    FanRow.OPACITY, FanRow.BOX_OPACITY -> 0.03f
    else -> 0f
}

/** Writes a 0f..1f slider `value` through the row's setter. */
private fun radialFanSetSlider(
    onSize: (Float) -> Unit,
    onOpacity: (Float) -> Unit,
    onBoxOpacity: (Float) -> Unit,
    onFrameWidth: (Float) -> Unit,
    onFrameCorner: (Float) -> Unit,
    row: FanRow,
    value: Float,
) {
    when (row) {
        FanRow.SIZE -> onSize(value)
        FanRow.OPACITY -> onOpacity(value)
        FanRow.BOX_OPACITY -> onBoxOpacity(value)
        // Maps the fraction back to the border width's 0..0.12 range.
        FanRow.BORDER_WIDTH -> onFrameWidth(BORDER_ON_FAN * value)
        FanRow.CORNER_RADIUS -> onFrameCorner(value)
        else -> {} // no slider to set
    }
}

private fun DrawScope.drawFan(
    geometry: ArcGeometry,
    w: Float,
    rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    tall: Float,
    rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    density: Density,
    sliderStart: Float,
    sliderEnd: Float,
    colorArgb: Int,
    imageFrame: ImageFrame?,
    textLook: TextWriting,
    checker: ImageBitmap,
    tool: Tool,
    width: Float,
    opacity: Float,
    sizeEnabled: Boolean,
    opacityEnabled: Boolean,
    boxOpacityEnabled: Boolean,
    borderEnabled: Boolean,
) {
    // The opacity rows use a 12 dp track instead of this one.
    val track = 10.dp.toPx()

    // The fill — everything below the outer arc, filled in so it plainly
    // covers anything beneath it.
    val dome = Path().apply {
        // The outer arc is sampled every 8 px. The last sample can fall short of w, so the extra
        // lineTo after the loop closes the gap. With w = 1084, the loop stops at 1080 and the edge
        // point adds 1084.
        moveTo(0f, geometry.y(0f, 0f))
        var x = 0f
        while (x <= w) {
            lineTo(x, geometry.y(0f, x))
            x += 8f
        }
        lineTo(w, geometry.y(0f, w))
        lineTo(w, size.height)
        lineTo(0f, size.height)
        close()
    }
    // The fill is drawn before any arc or slider so that all of them land on top of it.
    drawPath(dome, NibiColors.background)

    // Faint guide arcs, one per visible fan row.
    FanRow.entries.forEach { row ->
        val a = radialFanAlphaOf(rowAlpha, row)
        if (a <= 0f) return@forEach
        // Each guide arc sits row.half dp below its row's apex.
        val apex = radialFanRowY(tall, rowApex, density, row) + radialFanPx(density, row.half.dp)
        drawPath(
            arcPath(geometry, apex, radialFanPx(density, 16.dp), w - radialFanPx(density, 16.dp)),
            NibiColors.moss.copy(alpha = a * 0.6f),
            style = Stroke(width = 1.dp.toPx()),
        )
    }

    // One slider per visible slider row; rows faded out completely are skipped.
    FanRow.entries.filter { it.isSlider }.forEach { row ->
        val alpha = radialFanAlphaOf(rowAlpha, row)
        if (alpha <= 0f) return@forEach
        val apex = radialFanRowY(tall, rowApex, density, row)
        val value = radialFanSliderValue(tool, width, opacity, textLook, imageFrame, row)
        // This maps the value from radialFanSliderMin(row)..1 onto the pixel span sliderStart..sliderEnd.
        val thumbX = geometry.xFor(value, radialFanSliderMin(row), 1f, sliderStart, sliderEnd)
        val enabled = radialFanSliderEnabled(sizeEnabled, opacityEnabled, boxOpacityEnabled, borderEnabled, row)

        when (row) {
            FanRow.SIZE, FanRow.BORDER_WIDTH -> {
                val c = if (row == FanRow.SIZE) visibleColour(colorArgb)
                else visibleColour(imageFrame?.argb ?: -1)
                drawPath(
                    arcPath(geometry, apex, sliderStart, sliderEnd),
                    NibiColors.surfaceElevated.copy(alpha = alpha),
                    style = Stroke(width = track, cap = StrokeCap.Round),
                )
                // Coloured from the start of the track up to the thumb.
                if (enabled) {
                    drawPath(
                        arcPath(geometry, apex, sliderStart, thumbX),
                        c.copy(alpha = alpha),
                        style = Stroke(width = track, cap = StrokeCap.Round),
                    )
                    // The thumb grows with the value: 10 dp at 0, 16 dp at 0.5 and 22 dp at 1.
                    drawThumb(Offset(thumbX, geometry.y(apex, thumbX)), (10.dp + 12.dp * value).toPx(), alpha)
                }
            }

            FanRow.OPACITY, FanRow.BOX_OPACITY -> {
                val c = if (row == FanRow.OPACITY) {
                    visibleColour(colorArgb)
                } else {
                    // OR-ing in 0xFF000000 forces the colour opaque. A missing background becomes
                    // -1, which is opaque white.
                    Color((textLook.backgroundArgb ?: -1) or 0xFF000000.toInt())
                }
                drawPath(
                    arcPath(geometry, apex, sliderStart, sliderEnd),
                    NibiColors.surfaceElevated.copy(alpha = alpha),
                    style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round),
                )
                // Disabled rows keep only the bare track, with no fill and no thumb.
                if (enabled) {
                    val filled = arcPath(geometry, apex, sliderStart, thumbX)
                    // The checker goes down first, so the transparent end of the gradient drawn
                    // over it reads as see-through.
                    drawPath(
                        filled,
                        ShaderBrush(ImageShader(checker, TileMode.Repeated, TileMode.Repeated)),
                        alpha = alpha,
                        style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round),
                    )
                    // The gradient spans the whole track, from sliderStart to sliderEnd, not just
                    // the filled part. A given x therefore keeps the same shade wherever the thumb
                    // is.
                    drawPath(
                        filled,
                        Brush.horizontalGradient(
                            listOf(c.copy(alpha = 0f), c),
                            startX = sliderStart, endX = sliderEnd,
                        ),
                        alpha = alpha,
                        style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round),
                    )
                    drawThumb(Offset(thumbX, geometry.y(apex, thumbX)), 11.dp.toPx(), alpha)
                }
            }

            // A white preview square over a faint dark shadow, its corners
            // rounded to the current value.
            FanRow.CORNER_RADIUS -> {
                drawPath(
                    arcPath(geometry, apex, sliderStart, sliderEnd),
                    NibiColors.surfaceElevated.copy(alpha = alpha),
                    style = Stroke(width = track, cap = StrokeCap.Round),
                )
                val side = 22.dp.toPx()
                val centre = Offset(thumbX, geometry.y(apex, thumbX))
                // At value 1 the radius is half the side, 11 dp, so the preview becomes a circle.
                // At 0 it stays square.
                val radius = CornerRadius(side / 2f * value)
                // The shadow sits 2 px lower and is 1.5 px larger than the white square drawn over
                // it.
                drawRoundRect(
                    Color.Black.copy(alpha = alpha * 0.3f),
                    centre - Offset(side / 2f, side / 2f - 2f),
                    Size(side + 1.5f, side + 1.5f), radius,
                )
                drawRoundRect(
                    Color.White.copy(alpha = alpha),
                    centre - Offset(side / 2f, side / 2f),
                    Size(side, side), radius,
                )
            }

            else -> Unit
        }
    }
}

// Colours too dark to see on the fan show as the secondary text colour instead.
private fun visibleColour(argb: Int): Color =
    if (ColourMath.luminance(argb or 0xFF000000.toInt()) > 0.06) Color(argb or 0xFF000000.toInt())
    else NibiColors.textSecondary

// Hands a slider's new value to whichever callback owns the row.
private fun sliderChange(
    row: FanRow,
    onSize: (Float) -> Unit,
    onOpacity: (Float) -> Unit,
    onBoxOpacity: (Float) -> Unit,
    onFrameWidth: (Float) -> Unit,
    onFrameCorner: (Float) -> Unit,
): (Float) -> Unit = {
    radialFanSetSlider(onSize, onOpacity, onBoxOpacity, onFrameWidth, onFrameCorner, row, it)
}

// Places a slider's touch area just above its row.
private fun sliderOffset(
    row: FanRow,
    tall: Float,
    rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    density: Density,
): Density.() -> IntOffset = {
    IntOffset(0, (radialFanRowY(tall, rowApex, density, row) - radialFanPx(density, 16.dp)).roundToInt())
}

/**
 * A null pick is dropped, so clearing a selection never reaches onColour.
 */
private fun colourPicked(onColour: (Int) -> Unit): (Int?) -> Unit = { argb ->
    if (argb != null) onColour(argb)
}

private fun textColourPicked(onTextColour: (Int) -> Unit): (Int?) -> Unit = { argb ->
    if (argb != null) onTextColour(argb)
}

/**
 * The alpha is read inside the layer block, so each animation frame updates the layer.
 */
private fun rowFade(
    row: FanRow,
    rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
): GraphicsLayerScope.() -> Unit = {
    alpha = radialFanAlphaOf(rowAlpha, row)
}

/**
 * Clearing works by handing null to the pick, which the pick wrappers then ignore.
 */
private fun clearPick(pick: (Int?) -> Unit): () -> Unit = { pick(null) }

// Centres the first swatch on the arc; it is drawn larger while nothing is chosen.
private fun swatchOffset(
    chosen: Int?,
    xs: List<Float>,
    geometry: ArcGeometry,
    apex: Float,
    density: Density,
): Density.() -> IntOffset = {
    val d = radialFanPx(density, if (chosen == null) 36.dp else 30.dp)
    IntOffset((xs[0] - d / 2f).roundToInt(), (geometry.y(apex, xs[0]) - d / 2f).roundToInt())
}

/**
 * The rotation is returned as a lambda, so the value is read each time it is called rather than
 * once.
 */
private fun paletteRotation(paletteTurn: Animatable<Float, AnimationVector1D>): () -> Float = {
    paletteTurn.value
}

private fun swatchPicked(pick: (Int?) -> Unit): (Int) -> Unit = { pick(it) }

/**
 * The per-item tap. A centred item that is already selected closes the fan;
 * otherwise a brush picks its tool, Write calls onWrite and Image calls onImage.
 */
internal fun wheelItemTap(
    centred: Boolean,
    isSelected: Boolean,
    onClose: () -> Unit,
    wheelItem: WheelItem,
    onTool: (Tool) -> Unit,
    onWrite: () -> Unit,
    onImage: () -> Unit,
) {
    // The selected-and-centred case is checked first, so tapping the centred active brush closes
    // the fan instead of re-picking its tool. Items that match no branch do nothing.
    when {
        centred && isSelected -> onClose()
        wheelItem is WheelItem.Brush -> onTool(wheelItem.tool)
        wheelItem == WheelItem.Write -> onWrite()
        wheelItem == WheelItem.Image -> onImage()
    }
}
/** Accessibility label and selection state of a wheel item. */
internal fun toolItemSemantics(
    itemLabel: String,
    isSelected: Boolean,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = itemLabel
    semantics.selected = isSelected
}
internal fun toolItemOffset(
    x: Float,
    d: Dp,
    flat: ArcGeometry,
    toolRow: Float,
    density: Density,
    offset: Density,
): IntOffset {
    // Subtracting half of radialFanPx(d) turns the arc point into the item's top-left corner, so
    // the item's centre sits on the arc. For example, if radialFanPx(d) is 48, the item is shifted
    // 24 left and 24 up from (x, y).
    val xi = (x - radialFanPx(density, d) / 2f).roundToInt()
    val yi = (flat.y(toolRow, x) - radialFanPx(density, d) / 2f).roundToInt()
    return IntOffset(xi, yi)
}
/** Centres a 32dp item on the arc at the last of the given x positions. */
internal fun lastItemOffset(
    xs: List<Float>,
    geometry: ArcGeometry,
    apex: Float,
    density: Density,
    offset: Density,
): IntOffset {
    // last() throws NoSuchElementException when xs is empty, so callers must pass at least one
    // position.
    val x = xs.last()
    val xi = (x - radialFanPx(density, 32.dp) / 2f).roundToInt()
    val yi = (geometry.y(apex, x) - radialFanPx(density, 32.dp) / 2f).roundToInt()
    return IntOffset(xi, yi)
}
/** Centres an item of diameter [d] on the arc at [x]. */
internal fun arcItemOffset(
    x: Float,
    d: Dp,
    geometry: ArcGeometry,
    apex: Float,
    density: Density,
    offset: Density,
): IntOffset {
    // The centre goes on the arc point, with the same half-diameter shift as the tool items.
    val xi = (x - radialFanPx(density, d) / 2f).roundToInt()
    val yi = (geometry.y(apex, x) - radialFanPx(density, d) / 2f).roundToInt()
    return IntOffset(xi, yi)
}
/** Fades the fonts row with its animated row alpha. */
internal fun fontsRowAlpha(
    rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.alpha = radialFanAlphaOf(rowAlpha, FanRow.FONTS)
}
/** Applies the given fade as the layer's alpha. */
internal fun fadeLayerAlpha(fade: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = fade
}
/** Picks the tapped face. */
internal fun pickFont(
    onFont: (TextFont) -> Unit,
    face: TextFont,
) = onFont(face)
/** Accessibility label of a face; selected when it is the current text font. */
internal fun fontSemantics(
    fontLabel: String,
    face: TextFont,
    textLook: TextWriting,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = fontLabel
    // Only the face equal to the current text font reports as selected.
    semantics.selected = face == textLook.font
}
/**
 * Spacing between faces across the width, leaving 24dp padding at each end.
 */
internal fun fontPitch(
    width: Float,
    density: Density,
): Float = (width - 2f * with(density) { 24.dp.toPx() }) / 8f
/**
 * A palette entry for no background: a checkerboard circle. The selected one
 * is larger and wears the moss ring.
 */
@Composable
private fun NoBoxSwatch(
    chosen: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String = stringResource(R.string.fan_no_background),
) {
    // Checkerboard pattern, as used for transparency.
    val checker = remember { checkerboard() }
    val shape = CircleShape
    // The chosen swatch grows from 30dp to 36dp, so a selection change also changes its layout
    // size.
    val size = if (chosen) 36.dp else 30.dp
    val ring = if (chosen) Modifier.border(3.dp, NibiColors.moss, CircleShape) else Modifier
    Box(
        modifier
            .size(size)
            .clip(shape)
            .then(ring)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                contentDescription = description
                selected = chosen
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // When chosen, the radius is 18dp - 5dp = 13dp inside the 36dp circle, so the checker
            // stops 2dp inside the 3dp moss ring. When not chosen, the radius is 15dp and the
            // checker fills the 30dp circle.
            val inset = if (chosen) 5.dp.toPx() else 0f
            drawCircle(
                brush = ShaderBrush(
                    ImageShader(checker, TileMode.Repeated, TileMode.Repeated),
                ),
                radius = this.size.minDimension / 2f - inset,
            )
        }
    }
}
/**
 * Every row not listed here falls back to the size label, including rows added later.
 */
private val FanRow.labelRes: Int
    get() = when (this) {
        FanRow.BOX_OPACITY -> R.string.fan_box_opacity
        FanRow.BORDER_WIDTH -> R.string.fan_border_width
        FanRow.CORNER_RADIUS -> R.string.fan_corner_radius
        FanRow.OPACITY -> R.string.fan_opacity
        else -> R.string.fan_size
    }

val TextFont.labelRes: Int
    get() =
        when (this) {
            TextFont.CLASSIC -> R.string.font_classic
            TextFont.STRONG -> R.string.font_strong
            TextFont.MODERN -> R.string.font_modern
            TextFont.SERIF -> R.string.font_serif
            TextFont.TYPEWRITER -> R.string.font_typewriter
            TextFont.SCRIPT -> R.string.font_script
            TextFont.HANDWRITTEN -> R.string.font_handwritten
            TextFont.NEAT -> R.string.font_neat
            TextFont.ROUNDED -> R.string.font_rounded
            TextFont.RETRO -> R.string.font_retro
            TextFont.TALL -> R.string.font_tall
            TextFont.PIXEL -> R.string.font_pixel
            TextFont.SKETCH -> R.string.font_sketch
            TextFont.BLOCK -> R.string.font_block
            TextFont.GROOVY -> R.string.font_groovy
        }

// The turn value nearest to `current` that lands on `index` in a ring of `count` slots.
fun nearestTurn(current: Float, index: Int, count: Int): Float {
    // Without this guard a zero count would make floorMod throw ArithmeticException, so an empty
    // ring returns current unchanged.
    if (count <= 0) return current
    // floorMod keeps base in 0..count-1 even when current is negative, so turns can pass below
    // zero.
    val base = Math.floorMod(current.roundToInt(), count)
    var delta = index - base
    // Wrapping takes the short way round. With count 8, current 0 and index 7, delta 7 becomes -1,
    // giving -1. A tie at count/2 stays positive.
    if (delta > count / 2) delta -= count
    if (delta < -count / 2) delta += count
    // With count 8, current 9.4 and index 2, base is 1 and delta is 1, giving 10.
    return current.roundToInt().toFloat() + delta
}

// Polyline along the arc, sampled every 6px from `from` to `to`.
fun arcPath(geometry: ArcGeometry, apex: Float, from: Float, to: Float): Path =
    Path().apply {
        moveTo(from, geometry.y(apex, from))
        var x = from
        while (x < to) {
            // Clamping makes the last point land exactly on `to`. If from >= to, the path is only
            // the start point.
            x = (x + 6f).coerceAtMost(to)
            lineTo(x, geometry.y(apex, x))
        }
    }

fun DrawScope.drawThumb(centre: Offset, radius: Float, alpha: Float = 1f) {
    // soft drop shadow, then the white thumb
    drawCircle(Color.Black.copy(alpha = alpha * 0.3f), radius + 1.5f, centre + Offset(0f, 2f))
    drawCircle(Color.White.copy(alpha = alpha), radius, centre)
}

// A 2x2-cell checker tile used behind transparent colours.
fun checkerboard(): ImageBitmap {
    val cell = 10
    val bitmap = Bitmap.createBitmap(cell * 2, cell * 2, Bitmap.Config.ARGB_8888)
    val light = 0xFFFFFFFF.toInt()
    val dark = 0xFFCFD6E6.toInt()
    for (x in 0 until cell * 2) {
        for (y in 0 until cell * 2) {
            // Each 10px cell swaps colour, so in the 20x20 tile the top-left and bottom-right
            // cells are light.
            bitmap.setPixel(x, y, if ((x / cell + y / cell) % 2 == 0) light else dark)
        }
    }
    return bitmap.asImageBitmap()
}

@Composable
fun Swatch(
    colour: Color,
    chosen: Boolean,
    size: Dp,
    name: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .then(
                if (chosen) {
                    // The padding comes after the border, so the colour sits 5dp inside the ring.
                    Modifier.border(3.dp, NibiColors.moss, CircleShape).padding(5.dp)
                } else {
                    Modifier
                },
            )
            .clip(CircleShape)
            .background(colour)
            .border(1.dp, Color.White.copy(alpha = 0.18f), CircleShape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                contentDescription = name
                selected = chosen
            },
    )
}

@Composable
fun RainbowSwatch(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    current: Color? = null,
) {
    // The string is read here because the semantics block is not composable.
    val moreColours = stringResource(R.string.fan_more_colours)
    val rainbow =
        Brush.sweepGradient(
            listOf(
                Color.Red,
                Color.Yellow,
                Color.Green,
                Color.Cyan,
                Color.Blue,
                Color.Magenta,
                Color.Red,
            ),
        )
    Box(
        modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(rainbow)
            .then(
                // the current colour shows as an inner dot over the rainbow
                if (current == null) {
                    Modifier
                } else {
                    Modifier.padding(3.dp).clip(CircleShape).background(current)
                },
            )
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = moreColours
                // This is selected whenever a current colour is passed.
                selected = current != null
            },
    )
}

private val PaletteSwipe = 24.dp

/** Follows one drag, turning the palette once it passes the touch slop, and settles to a whole palette. */
internal suspend fun AwaitPointerEventScope.turnPalette(
    down: PointerInputChange,
    turn: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    rowWidth: Float,
    onSettled: (Int) -> Unit,
) {
    var dragged = 0f
    var engaged = false
    while (true) {
        // The initial pass lets this drag consume changes before the swatches underneath see them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.changedToUp()) {
            // The lift is consumed only after a real drag, so a tap still reaches the swatch under
            // it.
            if (engaged) change.consume()
            break
        }
        val delta = change.positionChange().x
        dragged += delta
        if (!engaged && abs(dragged) > viewConfiguration.touchSlop) engaged = true
        if (engaged) {
            change.consume()
            // Moving the finger one row width turns exactly one palette, so the swatches track the
            // finger; a leftward drag raises the turn.
            scope.launch { turn.snapTo(turn.value - delta / rowWidth) }
        }
    }
    if (!engaged) return
    // With a threshold of 63 px from a turn of 2.3, a 100 px leftward drag lands on 3, a 100 px
    // rightward drag lands on 2, and a 10 px drag rounds to 2.
    val target = settledPalette(turn.value, dragged, PaletteSwipe.toPx())
    onSettled(target)
    scope.launch {
        turn.animateTo(target.toFloat(), spring(dampingRatio = 0.85f, stiffness = 400f))
    }
}

/**
 * The palette a drag lands on, given where the turn was and how far the hand moved.
 *
 * A drag past the threshold picks the next whole palette in its direction; a shorter one
 * settles on the nearest.
 */
internal fun settledPalette(position: Float, dragged: Float, threshold: Float): Int =
    if (dragged < -threshold) ceil(position).toInt()
    else if (dragged > threshold) floor(position).toInt()
    else position.roundToInt()

/**
 * Where the twelve slots sit along the palette row, spread between insets at either end.
 */
internal fun paletteSlotsX(width: kotlin.Float, density: kotlin.Float): List<Float> {
    val margin = 28f * density
    return ArcGeometry(width).spread(12, margin, width - margin)
}

/**
 * The width a swipe travels one whole palette along: eleven slot steps.
 */
internal fun paletteRowWidth(width: Int, density: kotlin.Float): kotlin.Float {
    val slots = paletteSlotsX(width.toFloat(), density)
    // PaletteArc moves each palette eleven steps per whole turn, so this width keeps a drag and
    // the swatches in step.
    return (slots[1] - slots[0]) * 11f
}

/**
 * The swatches of the palette under the turn and its two neighbours, laid along the arc and
 * moved by [turn] fractional palettes; swatches past the row's ends fade out.
 */
@Composable
fun PaletteArc(
    palette: ShownPalette,
    turn: () -> Float,
    xs: List<Float>,
    apex: Float,
    geometry: ArcGeometry,
    chosen: Int?,
    onColour: (Int) -> Unit,
    onEmpty: () -> Unit,
) {
    val density = LocalDensity.current
    val slots = 11
    val step = xs[1] - xs[0]
    val first = xs[0]
    val last = xs[slots - 1]
    val at = turn()
    // With the turn at 2.3, palettes 1, 2 and 3 are drawn, so a neighbour is present on whichever
    // side swatches slide in from.
    val base = floor(at).toInt()
    for (p in base - 1..base + 1) {
        val shown = palette.at(p)
        shown.slots.forEachIndexed { i, thread ->
            // Turning carries every palette along the row together.
            val x = first + (slots * (p - at) + i) * step
            // Swatches beyond the row's ends fade out over most of a step.
            val beyond = max(first - x, max(x - last, 0f))
            // A swatch half of 0.9 steps past the end shows at alpha 0.5.
            val alpha = (1f - beyond / (0.9f * step)).coerceIn(0f, 1f)
            if (alpha <= 0f) return@forEachIndexed
            // Only the palette the turn rounds to enlarges the chosen thread, so its copy in a
            // neighbour stays small.
            val size = if (thread != null && chosen == thread && p == at.roundToInt()) 36.dp else 30.dp
            val dp = with(density) { size.toPx() } / 2f
            val offset: Density.() -> IntOffset = remember(x, dp, geometry, apex) {
                { IntOffset((x - dp).roundToInt(), (geometry.y(apex, x) - dp).roundToInt()) }
            }
            val place = Modifier
                .offset(offset)
                .graphicsLayer { this.alpha = alpha }
            // Keying by palette and slot keeps each swatch's state when the base palette changes.
            key(p, i) {
                if (thread == null) {
                    EmptySwatch(size, onEmpty, place)
                } else {
                    val colour = Color(thread)
                    val name = colourName(thread).asString()
                    val select = remember(onColour, thread) { { onColour(thread) } }
                    Swatch(colour, chosen == thread && p == at.roundToInt(), size, name, select, place)
                }
            }
        }
    }
}

@Composable
private fun EmptySwatch(size: Dp, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A clickable, announced slot drawn as a white disc with a faint dashed
    // outline that reads as 'an unused slot'.
    val empty = stringResource(R.string.fan_empty_slot)
    // The clip comes before clickable, so the touch ripple is bounded by the circle.
    Canvas(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = empty },
    ) {
        // The white disc is drawn first so the dashed outline lies over it.
        drawCircle(Color.White)
        val stroke = 1.dp.toPx()
        // Insetting the radius by the full stroke width keeps the centred stroke inside the
        // clipped circle.
        drawCircle(
            color = Color(0x66000000),
            radius = this.size.minDimension / 2f - stroke,
            style = Stroke(
                width = stroke,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
            ),
        )
    }
}

/**
 * An invisible one-pixel-high box that exposes a slider to a screen reader:
 * a [ProgressBarRangeInfo] for the value and a progress action for direct
 * control. Nothing is emitted when not [enabled].
 */
@Composable
private fun SliderSemantics(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onValue: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // When disabled, no node is emitted at all, so screen readers find no slider.
    if (!enabled) return
    val sized = modifier.fillMaxWidth().height(1.dp)
    Box(
        sized.semantics {
            contentDescription = label
            progressBarRangeInfo = ProgressBarRangeInfo(value, range)
            // Requests outside the range are clamped before onValue, and true reports the action
            // as handled.
            setProgress { requested ->
                onValue(requested.coerceIn(range.start, range.endInclusive))
                true
            }
        }
    )
}

/** A display name for an ARGB [argb] — presets by name, custom by hex. */
fun colourName(argb: Int): UiText = when (argb) {
    // Matches are on the exact ARGB value, alpha included. Any other value falls to the hex name,
    // which drops alpha and pads to six digits: 0xFF0000FF gives "0000FF".
    0xFF1B1B1F.toInt() -> UiText.Res(R.string.colour_black)
    0xFFFFFFFF.toInt() -> UiText.Res(R.string.colour_white)
    0xFF9E9E9E.toInt() -> UiText.Res(R.string.colour_grey)
    0xFF6D4C41.toInt() -> UiText.Res(R.string.colour_brown)
    0xFFE53935.toInt() -> UiText.Res(R.string.colour_red)
    0xFFFB8C00.toInt() -> UiText.Res(R.string.colour_orange)
    0xFFFDD835.toInt() -> UiText.Res(R.string.colour_yellow)
    0xFF43A047.toInt() -> UiText.Res(R.string.colour_green)
    0xFF1E88E5.toInt() -> UiText.Res(R.string.colour_blue)
    0xFFF06292.toInt() -> UiText.Res(R.string.colour_pink)
    0xFF8E24AA.toInt() -> UiText.Res(R.string.colour_purple)
    else -> UiText.Res(
        R.string.colour_custom,
        arrayOf(argb.and(0xFFFFFF).toString(16).padStart(6, '0').uppercase()),
    )
}
