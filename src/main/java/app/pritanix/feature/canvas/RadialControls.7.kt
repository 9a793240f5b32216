package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.domain.drawing.TextFont
import kotlin.math.roundToInt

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
    val xi = (x - density.radialFanPx(d) / 2f).roundToInt()
    val yi = (flat.y(toolRow, x) - density.radialFanPx(d) / 2f).roundToInt()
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
    val xi = (x - density.radialFanPx(32.dp) / 2f).roundToInt()
    val yi = (geometry.y(apex, x) - density.radialFanPx(32.dp) / 2f).roundToInt()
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
    val xi = (x - density.radialFanPx(d) / 2f).roundToInt()
    val yi = (geometry.y(apex, x) - density.radialFanPx(d) / 2f).roundToInt()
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
