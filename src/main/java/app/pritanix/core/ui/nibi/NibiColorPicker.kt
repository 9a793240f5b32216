/*
 * Compose colour picker with two tabs. The picker tab edits a colour with a hue wheel and a tone
 * slider. The palettes tab lists saved palettes, where colours can be picked, added and removed
 * and palettes reordered. The candidate colour is held in saveable state as a hue plus a single
 * tone. Every edit from the wheel, slider, recent swatches or a palette swatch writes those states
 * through small helpers and calls onPreview, and the ARGB is rebuilt from them through ColourMath
 * on each composition. Palette edits only go out through callbacks, and the wheel image is
 * rendered per pixel size and kept in a file-level map.
 */
package app.pritanix.core.ui.nibi

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.launch

import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.ColourMath
import app.pritanix.domain.drawing.ColourPalette

/**
 * Holds the candidate colour as hue and tone and derives its ARGB on each composition. Each edit
 * path reports the new colour through onPreview, while onConfirm fires only from the bottom
 * button. The palette list, the recent colours and whether a colour counts as added all come from
 * the caller. confirmLabel defaults to a string resource, so the default is resolved during
 * composition.
 */
@Composable
fun NibiColorPicker(
    initial: Int,
    recent: List<Int>,
    palettes: List<ColourPalette>,
    onPreview: (Int) -> Unit,
    onConfirm: (Int) -> Unit,
    onAddColour: (Int) -> Unit,
    addedAlready: (Int) -> Boolean,
    onAddColourTo: (paletteId: String, Int) -> Unit,
    onRemoveColour: (paletteId: String, index: Int) -> Unit,
    onNewPalette: () -> Unit,
    onDeletePalette: (paletteId: String) -> Unit,
    onMovePalette: (paletteId: String, delta: Int) -> Unit,
    modifier: Modifier = Modifier,
    onPickFromDrawing: (() -> Unit)? = null,
    confirmLabel: String = stringResource(R.string.colour_picker_done),
) {
    // Split once per initial colour into a Triple of hue, saturation and value. Only its first
    // element becomes the hue; the other two are folded into the single tone value below.
    val start = remember(initial) { ColourMath.argbToHsv(initial) }
    // Strings used inside semantics blocks are read here, because stringResource is composable and
    // those lambdas are not.
    val pickFromDrawing = stringResource(R.string.colour_picker_pick_from_drawing)
    val palettesLabel = stringResource(R.string.colour_picker_tab_palettes)
    // The picked colour lives as hue and tone; both are saveable and start over when `initial` changes.
    val hueState = rememberSaveable(initial) { initialHueState(start) }
    val hue by hueState
    val toneState = rememberSaveable(initial) { initialToneState(start) }
    val tone by toneState
    // Not keyed on initial, so the chosen tab survives a new initial colour while hue and tone
    // start over.
    val palettesTabState = rememberSaveable { newPalettesTabState() }
    val palettesTab by palettesTabState
    // Derived afresh each composition from the two states. This argb is what the wheel centre
    // shows, what swatches compare against, what gets added and what Confirm sends.
    val (saturation, value) = ColourMath.toneToSaturationValue(tone)
    val argb = ColourMath.hsvToArgb(hue, saturation, value)

    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Two tabs: the colour-picker (wheel/tone/recent) and the palette bank.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // `false` is the picker tab, `true` the palettes tab.
            listOf(false to stringResource(R.string.colour_picker_tab_picker), true to stringResource(R.string.colour_picker_tab_palettes))
                .forEach { (tab, label) ->
                    val active = palettesTab == tab
                    // Each tab is an equal-width pill; the selected one takes the mossDeep fill
                    // and reports itself as selected to accessibility.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(48.dp)
                                .clip(CircleShape)
                                .background(if (active) NibiColors.mossDeep else NibiColors.surface)
                                .clickable(role = Role.Tab) { selectTab(tab, palettesTabState) }
                                .semantics { setTabSelected(active, this) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            style = MaterialTheme.typography.titleSmall,
                            color = if (active) NibiColors.textPrimary else NibiColors.textSecondary,
                        )
                    }
                }
        }

        // Only one tab's content is composed at a time, so the picker controls and the palette
        // list never coexist.
        if (!palettesTab) {
            // Hue wheel plus the optional pick-from-drawing button in its top-end corner.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Positional arguments: the current hue, the preview colour, whether that exact
                // ARGB is already added according to addedAlready, the hue writer, and the add
                // action for the current colour. The wheel spans 78% of the width and stays
                // square.
                HueWheel(
                    hue,
                    Color(argb),
                    addedAlready(argb),
                    { previewHue(onPreview, hueState, toneState, it) },
                    { onAddColour(argb) },
                    Modifier.fillMaxWidth(0.78f),
                )
                // The pipette button exists only when the caller passes onPickFromDrawing, and it
                // overlaps the wheel's box in its top-end corner.
                if (onPickFromDrawing != null) {
                    Box(
                        modifier =
                            Modifier
                                .align(Alignment.TopEnd)
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(NibiColors.surface)
                                .clickable(role = Role.Button, onClick = onPickFromDrawing)
                                .semantics { setPickLabel(pickFromDrawing, this) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon carries no description of its own; the surrounding Box's
                        // semantics already holds the label.
                        Icon(NibiIcons.pipette, null, Modifier.size(22.dp), tint = NibiColors.moss)
                    }
                }
            }
            // The thumb is filled with the current colour. Tone changes go through previewTone,
            // which keeps the stored hue.
            ToneSlider(hue, tone, Color(argb), { previewTone(onPreview, hueState, toneState, it) })

            // Up to seven recent colours, then a shortcut to the palettes tab.
            if (recent.isNotEmpty()) {
                Label(stringResource(R.string.colour_picker_recent))
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A swatch is marked selected only when its ARGB equals the current colour
                    // exactly.
                    recent.take(7).forEach { colour ->
                        // Each swatch is labelled with its hex code.
                        PickerSwatch(
                            colour,
                            colour == argb,
                            stringResource(R.string.colour_picker_recent_colour, ColourMath.toHex(colour)),
                            onClick = { previewRecent(colour, onPreview, hueState, toneState) },
                        )
                    }
                    // Shortcut into the palettes tab. It sits inside the same non-empty branch, so
                    // it is shown only while there are recent colours.
                    Box(
                        modifier =
                            Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(NibiColors.surface)
                                .clickable(role = Role.Button) { showPalettes(palettesTabState) }
                                .semantics { setPaletteLabel(palettesLabel, this) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(NibiIcons.ellipsis, null, Modifier.size(18.dp), tint = NibiColors.textPrimary)
                    }
                }
            }
        } else {
            // Picking a palette colour loads it into hue and tone but leaves the palettes tab
            // open. Adding sends the current argb to the given palette id.
            PaletteList(
                palettes,
                argb,
                onPick = { colour -> previewAt(onPreview, hueState, toneState, colour) },
                onAddCurrent = { id -> addToPalette(onAddColourTo, argb, id) },
                onRemoveColour = onRemoveColour,
                onNewPalette = onNewPalette,
                onDeletePalette = onDeletePalette,
                onMovePalette = onMovePalette,
            )
        }

        // Confirm sits under both tabs.
        NibiPrimaryButton(confirmLabel, onClick = { confirmColour(onConfirm, argb) }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
    }
}

// Wheel radius fractions: black up to WELL, then brightening to the full hue at BRIGHT.
private const val BRIGHT = 0.72f

/**
 * The hue wheel's thumb ring sits at 0.865 of the radius, well inside the full-brightness band
 * past BRIGHT.
 */
private const val WELL = 0.42f

// Rendered hue wheel bitmaps, reused between draws.
private val wheelCache = mutableMapOf<Int, ImageBitmap>()

// Alpha mask of a fully opaque colour.
private const val OPAQUE = 0xFF_000000.toInt()

/**
 * The hue is the first element of the HSV triple.
 */
private fun initialHueState(start: Triple<Float, Float, Float>): MutableFloatState = mutableFloatStateOf(start.first)

/**
 * The tone comes from the saturation and value elements through the same ColourMath conversion
 * that previewAt uses.
 */
private fun initialToneState(start: Triple<Float, Float, Float>): MutableFloatState =
    mutableFloatStateOf(
        ColourMath.saturationValueToTone(start.second, start.third),
    )

/**
 * Starts on the picker tab.
 */
private fun newPalettesTabState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Reads the state at call time, so handlers see the latest value rather than the one captured
 * during composition.
 */
private fun hueOf(hue: MutableFloatState): Float = hue.value

private fun toneOf(tone: MutableFloatState): Float = tone.value

/**
 * Called from the tab pills; true opens the palettes tab and false returns to the picker.
 */
private fun selectTab(tab: Boolean, palettesTab: MutableState<Boolean>) {
    palettesTab.value = tab
}

private fun setTabSelected(selected: Boolean, properties: SemanticsPropertyReceiver) {
    properties.selected = selected
}

private fun setPickLabel(label: String, properties: SemanticsPropertyReceiver) {
    properties.contentDescription = label
}

/**
 * Pairs the new hue with the stored tone and reports the combined colour through onPreview before
 * storing the hue. The tone state is read here, not changed.
 */
private fun previewHue(onPreview: (Int) -> Unit, hue: MutableFloatState, tone: MutableFloatState, value: Float) {
    val (saturation, brightness) = ColourMath.toneToSaturationValue(toneOf(tone))
    onPreview(ColourMath.hsvToArgb(value, saturation, brightness))
    hue.value = value
}

/**
 * Mirrors previewHue: it keeps the stored hue, previews the colour for the new tone, then stores
 * the tone.
 */
private fun previewTone(onPreview: (Int) -> Unit, hue: MutableFloatState, tone: MutableFloatState, value: Float) {
    val (saturation, brightness) = ColourMath.toneToSaturationValue(value)
    onPreview(ColourMath.hsvToArgb(hueOf(hue), saturation, brightness))
    tone.value = value
}

private fun setPaletteLabel(label: String, properties: SemanticsPropertyReceiver) {
    properties.contentDescription = label
}

/**
 * Used by the ellipsis button beside the recent swatches.
 */
private fun showPalettes(palettesTab: MutableState<Boolean>) {
    palettesTab.value = true
}

/**
 * Previews the exact ARGB first, then splits it into HSV and stores hue and tone, so the wheel
 * thumb and slider thumb move to the picked colour.
 */
private fun previewAt(
    onPreview: (Int) -> Unit,
    hue: MutableFloatState,
    tone: MutableFloatState,
    colour: Int,
) {
    onPreview(colour)
    val start = ColourMath.argbToHsv(colour)
    hue.value = start.first
    tone.value = ColourMath.saturationValueToTone(start.second, start.third)
}

/**
 * Same steps as previewAt, reached from the recent row.
 */
private fun previewRecent(
    colour: Int,
    onPreview: (Int) -> Unit,
    hue: MutableFloatState,
    tone: MutableFloatState,
) {
    onPreview(colour)
    val start = ColourMath.argbToHsv(colour)
    hue.value = start.first
    tone.value = ColourMath.saturationValueToTone(start.second, start.third)
}

/**
 * Reorders the arguments into the id-first shape of onAddColourTo.
 */
private fun addToPalette(onAddColourTo: (String, Int) -> Unit, colour: Int, id: String) {
    onAddColourTo(id, colour)
}

private fun confirmColour(onConfirm: (Int) -> Unit, colour: Int) {
    onConfirm(colour)
}

/**
 * Subtracted from the raw angle both in the wheel bitmap and in the touch mapping, so drawn and
 * touched hues line up. HueWheel's thumb placement uses the same 60.
 */
private val wheelClockwiseOffset: Float = 60f

/**
 * Halves the side to get the centre in pixels, which is also the disc's radius.
 */
private val wheelMatrixHalfDivisor = 2f

/**
 * Scales the 0..1 alpha into the 0..255 byte held in the top eight bits of each pixel.
 */
private val wheelMatrixAlphaScale = 255

/**
 * Renders a side×side ARGB disc on the first call for a given side and returns the cached
 * ImageBitmap on later calls. Each distinct pixel size gets its own map entry.
 */
private fun wheelBitmap(side: Int): ImageBitmap =
    wheelCache.getOrPut(side) {
        // Pixels outside the disc are never written, so they stay zero and are fully transparent.
        val pixels = IntArray(side * side)
        val centre = side / wheelMatrixHalfDivisor
        for (py in 0 until side) {
            for (px in 0 until side) {
                // The half-pixel offset samples at the pixel centre rather than its corner,
                // keeping the disc symmetric.
                val dx = px + 0.5f - centre
                val dy = py + 0.5f - centre
                // Normalised radius: 0 at the centre and 1 at the rim, so the WELL and BRIGHT
                // fractions apply at any size.
                val radius = sqrt(dx * dx + dy * dy) / centre
                if (radius > 1f) continue
                // Hue by angle at full saturation; brightness eases from black inside
                // the centre fraction up to full at the edge fraction.
                val hue = ((wheelClockwiseOffset - ColourMath.hueAt(dx, dy)) % 360f + 360f) % 360f
                // The hue is first wrapped into 0..360; for example, a raw angle of 90 gives −30,
                // then 330. t then maps the radius onto 0..1 between WELL and BRIGHT and is
                // clamped, so everything inside WELL is black and everything past BRIGHT is at
                // full brightness.
                val t = ((radius - WELL) / (BRIGHT - WELL)).coerceIn(0f, 1f)
                // Smoothstep easing. At radius 0.57, t = 0.15 / 0.30 = 0.5 and light = 0.25 × 2 =
                // 0.5. The slope is zero at both ends, so the bands blend without a visible edge.
                val light = t * t * (3f - 2f * t)
                // Saturation is full everywhere; only brightness varies with radius.
                val rgb = ColourMath.hsvToArgb(hue, 1f, light)
                // Feather the rim by one pixel into transparent so the disc has
                // no hard edge against whatever surface it sits on.
                val alpha = ((1f - radius) * centre).coerceIn(0f, 1f)
                // Only the RGB bits of the HSV colour are kept, and the feathered alpha replaces
                // its alpha byte. For side 200 the centre is 100, so a pixel at radius 0.995 gets
                // alpha 0.5, stored as 127.
                pixels[py * side + px] = (((alpha * wheelMatrixAlphaScale).toInt() shl 24) or (rgb and 0x00FFFFFF))
            }
        }
        // Built as an Android ARGB_8888 bitmap from the int array and wrapped for Compose drawing.
        Bitmap
            .createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
            .asImageBitmap()
    }

/**
 * Square wheel made of the cached bitmap, a thumb marking the current hue near the rim, and a
 * centre disc of the preview colour, with the add button layered on top. Touch drags and the
 * accessibility setProgress action both report hues through the callback; the wheel holds no hue
 * state of its own.
 */
@Composable
private fun HueWheel(
    hue: Float,
    preview: Color,
    added: Boolean,
    onHue: (Float) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hueLabel = stringResource(R.string.colour_picker_hue)
    // The gesture below outlives compositions; it reads the newest onHue, which writes into the
    // hue and tone of the current initial colour.
    val hueNow by rememberUpdatedState(onHue)
    Box(
        modifier =
            modifier
                .aspectRatio(1f)
                .semantics {
                    // Expose the wheel to accessibility as an adjustable hue value.
                    contentDescription = hueLabel
                    // Hue is exposed as a value in 0..360, so accessibility services can read it
                    // and step it.
                    progressBarRangeInfo = ProgressBarRangeInfo(hue, 0f..360f)
                    // Requested values are clamped to just under 360 before being reported, and
                    // the action always reports success.
                    setProgress { v ->
                        onHue(v.coerceIn(0f, 359.9f))
                        true
                    }
                }.pointerInput(Unit) {
                    // awaitEachGesture re-arms after each gesture, so every drag adjusts the hue.
                    awaitEachGesture { HueWheelGesture { hueNow(it) } }
                },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // outer is the wheel's radius in pixels. ring is a band 30% of it, used only to place
            // the thumb.
            val outer = size.minDimension / 2f
            val ring = outer * 0.3f
            // Wheel image sized to the canvas and centred on it.
            val side = max(size.minDimension.toInt(), 1)
            val wheelBitmap = wheelBitmap(side)
            drawImage(
                wheelBitmap,
                topLeft =
                    androidx.compose.ui.geometry.Offset(
                        center.x - side / 2f,
                        center.y - side / 2f,
                    ),
            )
            // Hue thumb pinned on the ring at the hue angle.
            val theta = Math.toRadians(((60f - hue) % 360f + 360f) % 360.0)
            // theta above uses the same 60-minus-hue wrap as the bitmap. It is measured from
            // straight up and turns clockwise, since x uses sin and y uses −cos. Hue 60 puts the
            // thumb directly above the centre, and hue 0 puts it 60° clockwise from there. r is
            // 0.865 of outer.
            val r = outer - ring * 0.45f
            val thumb =
                androidx.compose.ui.geometry.Offset(
                    center.x + (r * sin(theta)).toFloat(),
                    center.y - (r * cos(theta)).toFloat(),
                )
            // The thumb is filled with the pure hue at full saturation and value, whatever the
            // tone, and outlined in white.
            val hueColour = Color(ColourMath.hsvToArgb(hue, 1f, 1f))
            drawCircle(color = hueColour, radius = 16.dp.toPx(), center = thumb)
            drawCircle(
                color = Color.White,
                radius = 16.dp.toPx(),
                center = thumb,
                style = Stroke(width = 3.dp.toPx()),
            )
            // Live candidate preview at the wheel centre.
            drawCircle(color = preview, radius = outer * 0.32f)
        }
        // Placed after the Canvas in the Box, so it is drawn on top of the centre preview disc.
        AddToPaletteButton(preview = preview, added = added, onAdd = onAdd)
    }
}

/**
 * One hue-wheel gesture: the first touch and every drag step report the hue under the finger,
 * read from its angle around the wheel's centre the way the wheel is drawn.
 */
private suspend fun AwaitPointerEventScope.HueWheelGesture(onHue: (Float) -> Unit) {
    // Consuming the down and each move marks them as used, so other pointer handlers, such as an
    // enclosing scroll, treat them as taken.
    val down = awaitFirstDown()
    down.consume()
    fun hueAt(position: Offset): Float {
        // size is the pointer-input node's size, which is the square wheel box, so the offset is
        // measured from its centre.
        val angle = ColourMath.hueAt(position.x - size.width / 2f, position.y - size.height / 2f)
        // Same wrap as the bitmap, so the result always falls in 0 up to 360.
        return ((wheelClockwiseOffset - angle) % 360f + 360f) % 360f
    }
    // The first touch already sets the hue, so a tap without movement jumps the thumb there.
    onHue(hueAt(down.position))
    // drag follows this one pointer until it lifts or is cancelled, reporting each move.
    drag(down.id) { change ->
        change.consume()
        onHue(hueAt(change.position))
    }
}

/**
 * Round button over the preview colour that adds it to the palette. Disabled once [added];
 * a tap runs [onAdd], announces the result and plays a scale-pop.
 */
@Composable
private fun AddToPaletteButton(preview: Color, added: Boolean, onAdd: () -> Unit) {
    // Scale factor for the pop, at rest size 1 between taps.
    val pop = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    // The host View is needed for announceForAccessibility.
    val view = LocalView.current
    val addedLabel = stringResource(R.string.colour_picker_added)
    val inPalette = stringResource(R.string.colour_picker_in_palette)
    val addToPalette = stringResource(R.string.colour_picker_add)
    // Dark mark on light previews, light mark on dark ones.
    val mark = if (ColourMath.luminance(preview.toArgbInt()) > 0.5) Color.Black else Color.White
    // Takes 64% of the wheel box, centred by the parent's alignment. The scale is applied in the
    // graphics layer, so the pop does not change layout.
    Box(
        modifier = Modifier
            .fillMaxSize(0.64f)
            .graphicsLayer {
                scaleX = pop.value
                scaleY = pop.value
            }
            .clip(CircleShape)
            .clickable(enabled = !added, role = Role.Button) {
                // The callback runs first, then the announcement. The animation is launched in a
                // coroutine, so the click handler returns at once.
                onAdd()
                view.announceForAccessibility(addedLabel)
                scope.launch {
                    // Grows to 1.25 and then returns to 1, run one after the other in a single
                    // coroutine.
                    pop.animateTo(1.25f)
                    pop.animateTo(1f)
                }
            }
            .semantics {
                // The description follows added, so the same node reads either as already in the
                // palette or as an add action.
                contentDescription = if (added) inPalette else addToPalette
            },
        contentAlignment = Alignment.Center,
    ) {
        // A faint disc of the mark colour at 16% alpha sits behind the icon, keeping the icon
        // readable on any preview colour.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(mark.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (added) NibiIcons.Check else NibiIcons.Plus,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = mark.copy(alpha = 0.85f),
            )
        }
    }
}

/** Packed ARGB int (0xAARRGGBB) for a [Color]. */
private fun Color.toArgbInt(): Int =
    ((alpha * 255f).toInt() shl 24) or ((red * 255f).toInt() shl 16) or
        ((green * 255f).toInt() shl 8) or (blue * 255f).toInt()

/**
 * The tone slider for the current [hue]: a ramp of black → the pure hue → white,
 * so dragging left darkens and right lightens.
 */
@Composable
private fun ToneSlider(hue: Float, tone: Float, result: Color, onTone: (Float) -> Unit) {
    // The pure hue at full saturation and value forms the midpoint of the gradient.
    val pure = Color(ColourMath.hsvToArgb(hue, 1f, 1f))
    val name = stringResource(R.string.colour_picker_tone)
    // As on the wheel, the drag reads the newest onTone rather than the first composition's.
    val toneNow by rememberUpdatedState(onTone)
    Box(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .semantics {
                contentDescription = name
                // Tone is exposed as 0..1; setProgress clamps the request and reports it through
                // onTone.
                progressBarRangeInfo = ProgressBarRangeInfo(current = tone, range = 0f..1f)
                setProgress { target: Float ->
                    onTone(target.coerceIn(0f, 1f))
                    true
                }
            }
            .pointerInput(Unit) {
                // Touch x is mapped onto a track that starts and ends 16dp in from each side,
                // matching the drawn line. With width 300px and an inset of 40px, a touch at x 150
                // gives 110/220 = 0.5. Touches inside the insets clamp to 0 or 1.
                val inset = 16.dp.toPx()
                awaitEachGesture {
                    val down = awaitFirstDown()
                    down.consume()
                    // As on the wheel, the down itself sets the tone before any drag.
                    toneNow(((down.position.x - inset) / (size.width - 2f * inset)).coerceIn(0f, 1f))
                    drag(down.id) { change ->
                        change.consume()
                        toneNow(((change.position.x - inset) / (size.width - 2f * inset)).coerceIn(0f, 1f))
                    }
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val inset = 16.dp.toPx()
            // w is the track length between the insets.
            val w = size.width - 2f * inset
            val cy = size.height / 2f
            // The gradient's start and end x match the line's ends, so black sits at tone 0, white
            // at tone 1, and the pure hue at 0.5.
            drawLine(
                Brush.horizontalGradient(listOf(Color.Black, pure, Color.White), inset, size.width - inset),
                Offset(inset, cy), Offset(size.width - inset, cy),
                strokeWidth = 14.dp.toPx(), cap = StrokeCap.Round,
            )
            // Thumb centre: tone 0 at the left inset, 1 at the right. It is filled with the
            // resulting colour, not the gradient's colour at that point.
            val tx = inset + w * tone
            drawCircle(result, 15.dp.toPx(), Offset(tx, cy))
            drawCircle(Color.White, 15.dp.toPx(), Offset(tx, cy), style = Stroke(3.dp.toPx()))
        }
    }
}

/**
 * Heading style shared by the recent row and the palettes header.
 */
@Composable
private fun Label(text: String) =
    Text(text, color = NibiColors.textPrimary, style = MaterialTheme.typography.titleSmall)

/**
 * The saved palettes: pick a colour, add the active colour or remove
 * colours, reorder palettes by dragging, delete palettes and start new ones.
 */
@Composable
private fun PaletteList(
    palettes: List<ColourPalette>,
    current: Int,
    onPick: (Int) -> Unit,
    onAddCurrent: (String) -> Unit,
    onRemoveColour: (String, Int) -> Unit,
    onNewPalette: () -> Unit,
    onDeletePalette: (String) -> Unit,
    onMovePalette: (String, Int) -> Unit,
) {
    // Edit mode is toggled by the pencil button. It is plain remembered state, so it resets when
    // this list leaves composition, for example on a tab switch.
    var editing by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Label(stringResource(R.string.colour_picker_tab_palettes))
        Spacer(Modifier.weight(1f))
        RoundButton(
            icon = NibiIcons.Pencil,
            description = stringResource(
                if (editing) R.string.colour_picker_done_editing
                else R.string.colour_picker_edit_palettes,
            ),
            onClick = { editing = !editing },
            active = editing,
        )
    }

    // Which palette is being dragged, how far the finger has travelled, and
    // how far one row is from the next (row height plus the gap).
    var dragging by remember { mutableStateOf<String?>(null) }
    var dragBy by remember { mutableFloatStateOf(0f) }
    // Starts at 1 so the division for the target is defined before any row has been measured.
    var pitch by remember { mutableFloatStateOf(1f) }

    // Reordering by dragging the handle under the finger, down a column of
    // whole palettes. The colours inside a palette are not part of this —
    // they stay in the horizontal row they were in.
    val gap = with(LocalDensity.current) { 10.dp.toPx() }
    // Index of the dragged palette in the current list, or −1 when nothing is being dragged.
    val origin = palettes.indexOfFirst { it.id == dragging }
    // Drop index: the drag distance in rows, rounded, added to the origin and clamped to the list.
    // With pitch 100px, origin 1 and dragBy 160, 1.6 rounds to 2, giving 3; with three palettes it
    // clamps to 2.
    val target = if (origin < 0) -1
    else ((dragBy / pitch).roundToInt() + origin).coerceIn(0, palettes.lastIndex)

    // Capped at 360dp and scrollable vertically. Each palette row scrolls its own colours
    // horizontally.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Rows are emitted in list order without keys, so per-row remembered state such as the
        // animated shift belongs to the position, not to the palette.
        palettes.forEachIndexed { paletteIndex, palette ->
            val isDragged = palette.id == dragging
            // The rows between the dragged row and the drop position slide
            // to open a gap there.
            val makeRoom = when {
                origin < 0 || isDragged -> 0f
                // Dragging down: rows after the origin, up to and including the target, move up
                // one pitch into the vacated spot. With origin 1 and target 3, rows 2 and 3 shift
                // by −pitch.
                origin + 1 <= paletteIndex && paletteIndex <= target -> -pitch
                // Dragging up: rows from the target to just before the origin move down one pitch.
                target <= paletteIndex && paletteIndex < origin -> pitch
                else -> 0f
            }
            // Animates toward the room offset, so rows slide rather than jump.
            val shift by animateFloatAsState(makeRoom, label = "paletteRoom")
            // Built-in palettes can be picked from, but get no add, remove or delete actions here.
            val ownPalette = !palette.builtIn
            // The label uses the 1-based position rather than the id, so it changes after a move.
            val name = stringResource(
                R.string.colour_picker_palette_name,
                paletteIndex + 1,
            )

            // Every row writes the shared pitch, so it holds the last-measured row's height plus
            // the gap. The dragged row draws above the others and follows the finger by
            // translation, which leaves layout untouched.
            Row(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { pitch = it.height + gap }
                    .zIndex(if (isDragged) 1f else 0f)
                    .graphicsLayer { translationY = if (isDragged) dragBy else shift }
                    .background(
                        if (isDragged) NibiColors.surface else Color.Transparent,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onEnd reads origin and target from the latest composition and reports only the
                // net move as a signed delta. A drag that ends on its own row reports nothing.
                // State is cleared in both cases.
                DragHandle(
                    description = stringResource(R.string.colour_picker_move_palette, name),
                    onStart = {
                        dragging = palette.id
                        dragBy = 0f
                    },
                    onDrag = { dragBy += it },
                    onEnd = {
                        if (target != origin) onMovePalette(palette.id, target - origin)
                        dragging = null
                        dragBy = 0f
                    },
                )
                Row(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The palette is written out in full — every slot a
                    // colour belongs in, whether or not it is full yet. An
                    // empty slot is where the next colour goes: tap it to
                    // add the active colour to an own palette.
                    palette.slots.forEachIndexed { slot, colour ->
                        if (colour == null) {
                            // Only own palettes react. The callback receives just the palette id,
                            // not this slot's index.
                            EmptySlot(30) { if (ownPalette) onAddCurrent(palette.id) }
                        } else {
                            // The Box lets the remove badge sit over the swatch's top-end corner.
                            Box {
                                val hex = ColourMath.toHex(colour)
                                PickerSwatch(
                                    colour = colour,
                                    selected = colour == current,
                                    description = stringResource(
                                        R.string.colour_picker_palette_colour, name, hex,
                                    ),
                                    size = 30,
                                    onClick = {
                                        if (ownPalette && editing) {
                                            // Edit mode: a tap on an own
                                            // palette's colour removes it.
                                            onRemoveColour(palette.id, slot)
                                        } else {
                                            // Outside edit mode, or on a built-in palette, a tap
                                            // loads the colour into hue and tone.
                                            onPick(colour)
                                        }
                                    },
                                )
                                if (editing && ownPalette) {
                                    RemoveBadge()
                                }
                            }
                        }
                    }

                    // Add the active colour — only on own palettes, not
                    // while editing colours out, and enabled only while the
                    // colour is not in it yet and a free slot remains.
                    if (ownPalette && !editing) {
                        AddTile(
                            enabled = current !in palette.colours &&
                                !palette.full,
                            onClick = { onAddCurrent(palette.id) },
                        )
                    }
                }

                // The delete button appears only in edit mode and only for own palettes.
                if (editing && ownPalette) {
                    Spacer(Modifier.size(6.dp))
                    RoundButton(
                        icon = NibiIcons.Trash2,
                        description = stringResource(
                            R.string.colour_picker_delete_palette, name,
                        ),
                        onClick = { onDeletePalette(palette.id) },
                        tint = NibiColors.danger,
                    )
                }
            }
        }

        // The new-palette row follows the list inside the same scroll.
        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(CircleShape)
                .background(NibiColors.surface)
                .clickable(role = Role.Button, onClick = onNewPalette),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                NibiIcons.Plus,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = NibiColors.moss,
            )
            Spacer(Modifier.size(8.dp))
            Text(
                text = stringResource(R.string.colour_picker_new_palette),
                color = NibiColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}

/**
 * Vertical-drag handle for one palette row. Start, each pixel delta and end are forwarded to the
 * caller, and the deltas add up in the list's dragBy. onDrag is called directly, while start and
 * end go through updated state.
 */
@Composable
private fun DragHandle(description: String, onStart: () -> Unit, onDrag: (Float) -> Unit, onEnd: () -> Unit) {
    val dotColour = NibiColors.textSecondary
    // The drag outlives compositions: it reads the newest callbacks, which see the current row's
    // palette and the drop target of this drag.
    val start by rememberUpdatedState(onStart)
    val end by rememberUpdatedState(onEnd)
    Canvas(
        modifier = Modifier
            .size(width = 28.dp, height = 40.dp)
            .semantics { contentDescription = description }
            .pointerInput(Unit) {
                // Ending and cancelling a drag both finish the move.
                detectVerticalDragGestures(
                    onDragStart = { start() },
                    onDragEnd = { end() },
                    onDragCancel = { end() },
                    onVerticalDrag = { change, amount ->
                        change.consume()
                        onDrag(amount)
                    },
                )
            },
    ) {
        // Dot radius and spacing. Columns −1 and 1 give ±3.5dp; rows −1..1 give 0 and ±5dp.
        val dot = 1.8.dp.toPx()
        val dx = 3.5.dp.toPx()
        val dy = 5.dp.toPx()
        // Two columns of three dots around the centre.
        for (column in -1..1 step 2) {
            for (row in -1..1) {
                drawCircle(dotColour, dot, center + Offset(column * dx, row * dy))
            }
        }
    }
}

/** Placeholder for an empty palette slot; tapping it adds a colour there. */
@Composable
private fun EmptySlot(size: Int, onClick: () -> Unit) {
    val label = stringResource(R.string.colour_picker_empty_slot)
    Canvas(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .clickable(
                onClickLabel = stringResource(R.string.colour_picker_add_here),
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
    ) {
        drawEmptySlot()
    }
}

// Empty slot: a white disc with a dashed translucent-black ring just inside its edge.
internal fun DrawScope.drawEmptySlot(): Unit {
    // The ring sits 1dp inside the disc's edge, so its 1dp stroke lies fully within the white
    // disc.
    val r = size.minDimension / 2f - 1.dp.toPx()
    drawCircle(
        color = Color.White,
        radius = size.minDimension / 2f,
    )
    // Dashes are 4dp on and 3dp off, scaled with screen density.
    drawCircle(
        color = Color(0x55000000),
        radius = r,
        style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                phase = 0f,
            ),
        ),
    )
}

/**
 * A 36dp circular icon button. [description] is set as the node's content description
 * and [active] as its selected state.
 */
@Composable
private fun RoundButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    active: Boolean = false,
    enabled: Boolean = true,
    turn: Float = 0f,
    tint: Color = NibiColors.textPrimary,
) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            // An active button picks up the mossDeep background to show the toggled state.
            .background(if (active) NibiColors.mossDeep else NibiColors.surface)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) {
                contentDescription = description
                selected = active
            },
        contentAlignment = Alignment.Center,
    ) {
        // turn rotates only the icon, in degrees. A disabled button greys the icon while its
        // background stays the same.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp).rotate(turn),
            tint = if (enabled) tint else NibiColors.textMuted,
        )
    }
}

/**
 * 14dp red badge pinned to the top-end of the enclosing Box over a swatch in edit mode. Its icon
 * carries the remove description, while the swatch's own click performs the removal.
 */
@Composable
private fun BoxScope.RemoveBadge(): Unit {
    Box(
        modifier = Modifier.align(Alignment.TopEnd).size(14.dp).clip(CircleShape)
            .background(NibiColors.danger),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = NibiIcons.x,
            contentDescription = stringResource(R.string.colour_picker_remove),
            modifier = Modifier.size(10.dp),
            tint = Color.White,
        )
    }
}

// Round button with a dashed outline and a plus icon.
@Composable
private fun AddTile(enabled: Boolean, onClick: () -> Unit) {
    val addHint = stringResource(R.string.colour_picker_add_tile)
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, enabled = enabled, onClick = onClick)
            .semantics { contentDescription = addHint },
        contentAlignment = Alignment.Center,
    ) {
        // Dash intervals are raw pixels, 6 on and 6 off, unlike the dp-based empty-slot ring.
        Canvas(Modifier.fillMaxSize()) {
            drawCircle(
                color = if (enabled) NibiColors.textSecondary else NibiColors.textMuted,
                radius = size.minDimension / 2f - 1.dp.toPx(),
                style = Stroke(
                    width = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
                ),
            )
        }
        Icon(
            imageVector = NibiIcons.plus,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (enabled) NibiColors.textPrimary else NibiColors.textMuted,
        )
    }
}

/**
 * Modifier order matters here. The white border and the click area use the full size; when
 * selected, a 4dp padding and a second clip shrink the colour disc, leaving a gap between colour
 * and border. Role RadioButton with selected semantics presents it as one choice among swatches.
 */
@Composable
private fun PickerSwatch(
    colour: Int,
    selected: Boolean,
    description: String,
    size: Int = 34,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .then(if (selected) Modifier.border(2.dp, Color.White, CircleShape) else Modifier)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                contentDescription = description
                this.selected = selected
            }
            .padding(if (selected) 4.dp else 0.dp)
            .clip(CircleShape)
            .background(Color(colour)),
    )
}
