package app.pritanix.feature.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.ui.UiText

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
