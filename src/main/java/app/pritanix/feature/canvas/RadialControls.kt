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

val BottomBandHeight = 96.dp

private val SliderInset = 40.dp

private val SWIPE_TO_SEND = 56.dp

internal val PaletteReach = 24.dp

private val PaletteSwipe = 56.dp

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
