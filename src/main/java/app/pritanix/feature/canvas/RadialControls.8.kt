package app.pritanix.feature.canvas

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.domain.drawing.TextFont
import kotlin.math.roundToInt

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
