package app.pritanix.core.ui.nibi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.ColourMath
import app.pritanix.domain.drawing.ColourPalette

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
    // Keyed on initial, so a new initial colour is converted again. Hue and tone below are seeded
    // from this triple.
    val start = remember(initial) { ColourMath.argbToHsv(initial) }
    // Resolved here because stringResource is composable and the semantics blocks below are not.
    val pickFromDrawing = stringResource(R.string.colour_picker_pick_from_drawing)
    val palettesLabel = stringResource(R.string.colour_picker_tab_palettes)
    // The picked colour lives as hue and tone; both are saveable and start over when `initial` changes.
    val hueState = rememberSaveable(initial) { initialHueState(start) }
    val hue by hueState
    val toneState = rememberSaveable(initial) { initialToneState(start) }
    val tone by toneState
    // Unlike hue and tone this has no key, so the open tab survives a change of initial.
    val palettesTabState = rememberSaveable { newPalettesTabState() }
    val palettesTab by palettesTabState
    // The colour is never stored. It is rebuilt from hue and tone on every composition, so every
    // callback below receives the colour currently shown.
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
                    // weight(1f) gives both tabs an equal share of the row.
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

        // Hue and tone live above this branch, so switching tabs keeps the picked colour.
        if (!palettesTab) {
            // Hue wheel plus the optional pick-from-drawing button in its top-end corner.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // addedAlready is asked again on each composition for the current colour.
                HueWheel(
                    hue,
                    Color(argb),
                    addedAlready(argb),
                    { previewHue(onPreview, hueState, toneState, it) },
                    { onAddColour(argb) },
                    Modifier.fillMaxWidth(0.78f),
                )
                // The pick-from-drawing button appears only when a callback is given.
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
                        // No description here; the enclosing Box carries the label through its
                        // semantics.
                        Icon(NibiIcons.pipette, null, Modifier.size(22.dp), tint = NibiColors.moss)
                    }
                }
            }
            ToneSlider(hue, tone, Color(argb), { previewTone(onPreview, hueState, toneState, it) })

            // Up to seven recent colours, then a shortcut to the palettes tab.
            if (recent.isNotEmpty()) {
                // Only reached with at least one recent colour, so with none the palettes shortcut
                // is hidden too. The tab row still leads there.
                Label(stringResource(R.string.colour_picker_recent))
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // At most seven swatches; a shorter list shows all of its colours.
                    recent.take(7).forEach { colour ->
                        // Each swatch is labelled with its hex code.
                        PickerSwatch(
                            colour,
                            colour == argb,
                            stringResource(R.string.colour_picker_recent_colour, ColourMath.toHex(colour)),
                            onClick = { previewRecent(colour, onPreview, hueState, toneState) },
                        )
                    }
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
                        // Unlabelled for the same reason as the pipette icon: the Box supplies the
                        // description.
                        Icon(NibiIcons.ellipsis, null, Modifier.size(18.dp), tint = NibiColors.textPrimary)
                    }
                }
            }
        } else {
            // Previewing a palette colour moves hue and tone to it but leaves this tab open.
            // Adding uses the colour built in this composition.
            PaletteList(
                palettes,
                argb,
                onPreview = { colour -> previewAt(onPreview, hueState, toneState, colour) },
                onAddTo = { id -> addToPalette(onAddColourTo, argb, id) },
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

private const val BRIGHT = 0.72f

private const val WELL = 0.42f

// Rendered hue wheel bitmaps, reused between draws.
private val wheelCache = mutableMapOf<Int, ImageBitmap>()

// Alpha mask of a fully opaque colour.
private const val OPAQUE = 0xFF_000000.toInt()

/**
 * The triple is hue, saturation, value; only hue is kept here.
 */
private fun initialHueState(start: Triple<Float, Float, Float>): MutableFloatState = mutableFloatStateOf(start.first)

/**
 * Saturation and value are folded into the single tone value the slider edits.
 */
private fun initialToneState(start: Triple<Float, Float, Float>): MutableFloatState =
    mutableFloatStateOf(
        ColourMath.saturationValueToTone(start.second, start.third),
    )

/**
 * false means the picker tab, so the picker opens first.
 */
private fun newPalettesTabState(): MutableState<Boolean> = mutableStateOf(false)

private fun hueOf(hue: MutableFloatState): Float = hue.value

private fun toneOf(tone: MutableFloatState): Float = tone.value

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
 * Builds the preview from the incoming hue and the current tone before writing the hue, so the
 * caller sees the same colour the next composition will show.
 */
private fun previewHue(onPreview: (Int) -> Unit, hue: MutableFloatState, tone: MutableFloatState, value: Float) {
    val (saturation, brightness) = ColourMath.toneToSaturationValue(toneOf(tone))
    onPreview(ColourMath.hsvToArgb(value, saturation, brightness))
    hue.value = value
}

/**
 * Same order as previewHue: the new tone is paired with the current hue, and the preview is sent
 * before the tone state changes.
 */
private fun previewTone(onPreview: (Int) -> Unit, hue: MutableFloatState, tone: MutableFloatState, value: Float) {
    val (saturation, brightness) = ColourMath.toneToSaturationValue(value)
    onPreview(ColourMath.hsvToArgb(hueOf(hue), saturation, brightness))
    tone.value = value
}

private fun setPaletteLabel(label: String, properties: SemanticsPropertyReceiver) {
    properties.contentDescription = label
}

private fun showPalettes(palettesTab: MutableState<Boolean>) {
    palettesTab.value = true
}

/**
 * Sends the exact tapped colour to onPreview, then sets hue and tone from its HSV form. The
 * picker's own colour is rebuilt from hue and tone, so it equals the tapped colour only as far as
 * that conversion round-trips.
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
 * Same steps as previewAt, for a recent swatch.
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

private fun addToPalette(onAddColourTo: (String, Int) -> Unit, colour: Int, id: String) {
    onAddColourTo(id, colour)
}

private fun confirmColour(onConfirm: (Int) -> Unit, colour: Int) {
    onConfirm(colour)
}
