package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.Tool
import kotlinx.coroutines.launch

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
    textLook: TextWriting = TextWriting("", argb = colorArgb),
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
    val livePalette by rememberUpdatedState(palette)
    val paletteStepEvent by rememberUpdatedState(onPaletteStep)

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
    val textFontEvent by rememberUpdatedState(onFont)
    val toolEvent by rememberUpdatedState(onTool)
    val writeEvent by rememberUpdatedState(onWrite)
    val imageEvent by rememberUpdatedState(onImage)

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
                if (visible.value <= 0.01f) apex.snapTo(target - 22f)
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
                }
            },
    ) {
    }
}
