package app.pritanix.core.ui.nibi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.ui.ColourMath
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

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
    Box(
        modifier =
            modifier
                .aspectRatio(1f)
                .semantics {
                    // Expose the wheel to accessibility as an adjustable hue value.
                    contentDescription = hueLabel
                    progressBarRangeInfo = ProgressBarRangeInfo(hue, 0f..360f)
                    setProgress { v ->
                        onHue(v.coerceIn(0f, 359.9f))
                        // Returning true reports the action as handled.
                        true
                    }
                }.pointerInput(Unit) {
                    // awaitEachGesture re-arms after each gesture, so every drag adjusts the hue.
                    awaitEachGesture { HueWheelGesture(onHue) }
                },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val outer = size.minDimension / 2f
            val ring = outer * 0.3f
            // Wheel image sized to the canvas and centred on it.
            val side = max(size.minDimension.toInt(), 1)
            // Side is floored at 1, so a zero-sized canvas still asks for a 1-pixel bitmap.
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
            // Thumb centre sits ring * 0.45 inside the outer edge. With outer = 100, ring = 30 and
            // r = 86.5.
            val r = outer - ring * 0.45f
            // Theta runs clockwise from 12 o'clock (x from sin, y from minus cos), so hue 60 sits
            // at the top. For hue 90, 60 - 90 = -30 wraps to 330°.
            val thumb =
                androidx.compose.ui.geometry.Offset(
                    center.x + (r * sin(theta)).toFloat(),
                    center.y - (r * cos(theta)).toFloat(),
                )
            // Full saturation and value make the thumb show the bare hue, whatever the preview is.
            val hueColour = Color(ColourMath.hsvToArgb(hue, 1f, 1f))
            drawCircle(color = hueColour, radius = 16.dp.toPx(), center = thumb)
            // The outline is drawn after the fill so it stays on top.
            drawCircle(
                color = Color.White,
                radius = 16.dp.toPx(),
                center = thumb,
                style = Stroke(width = 3.dp.toPx()),
            )
            // Live candidate preview at the wheel centre.
            drawCircle(color = preview, radius = outer * 0.32f)
        }
        // Placed after the Canvas, the button is layered above the wheel and centred.
        AddToPaletteButton(preview = preview, added = added, onAdd = onAdd)
    }
}
