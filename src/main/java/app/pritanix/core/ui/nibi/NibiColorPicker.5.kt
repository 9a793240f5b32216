package app.pritanix.core.ui.nibi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.ColourMath

/** Screen-reader label for the add-to-palette button, depending on whether the colour was added. */
private fun SemanticsPropertyReceiver.addToPaletteSemantics(added: Boolean, inPalette: String, addToPalette: String) {
    contentDescription = if (added) inPalette else addToPalette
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
    // Full saturation and value gives the gradient's middle stop.
    val pure = Color(ColourMath.hsvToArgb(hue, 1f, 1f))
    val name = stringResource(R.string.colour_picker_tone)
    Box(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .semantics {
                contentDescription = name
                progressBarRangeInfo = ProgressBarRangeInfo(current = tone, range = 0f..1f)
                // Accessibility adjustments are clamped like drags; returning true reports the
                // action as handled.
                setProgress { target: Float ->
                    onTone(target.coerceIn(0f, 1f))
                    true
                }
            }
            .pointerInput(Unit) {
                // Must match the Canvas inset so a touch lands under the drawn thumb.
                val inset = 16.dp.toPx()
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consuming the down and each drag change keeps ancestors from also handling
                    // the gesture.
                    down.consume()
                    // Maps x to a 0..1 fraction of the track between the insets, clamping touches
                    // in the margins. With width 232px and inset 16px the track is 200px, so x =
                    // 116 gives 0.5.
                    onTone(((down.position.x - inset) / (size.width - 2f * inset)).coerceIn(0f, 1f))
                    drag(down.id) { change ->
                        change.consume()
                        onTone(((change.position.x - inset) / (size.width - 2f * inset)).coerceIn(0f, 1f))
                    }
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val inset = 16.dp.toPx()
            val w = size.width - 2f * inset
            val cy = size.height / 2f
            drawLine(
                Brush.horizontalGradient(listOf(Color.Black, pure, Color.White), inset, size.width - inset),
                Offset(inset, cy), Offset(size.width - inset, cy),
                strokeWidth = 14.dp.toPx(), cap = StrokeCap.Round,
            )
            // Tone 0 puts the thumb at the black end and 1 at the white end, matching the gradient
            // stops.
            val tx = inset + w * tone
            drawCircle(result, 15.dp.toPx(), Offset(tx, cy))
            // Drawn after the fill so the white ring outlines the thumb on top.
            drawCircle(Color.White, 15.dp.toPx(), Offset(tx, cy), style = Stroke(3.dp.toPx()))
        }
    }
}

@Composable
private fun Label(text: String) =
    Text(text, color = NibiColors.textPrimary, style = MaterialTheme.typography.titleSmall)
