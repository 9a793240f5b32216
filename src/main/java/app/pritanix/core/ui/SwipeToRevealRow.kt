package app.pritanix.core.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/** Fraction of the row width a rightward swipe must pass to commit the long-swipe action. */
private const val LONG_SWIPE_FRACTION = 0.6f

/**
 * A row that reveals actions under it by a horizontal drag. The row rests in [reveal]; on release it
 * settles to the nearest resting position and reports it through [onRevealChange]. [TRAILING] opens
 * from a leftward drag, [LEADING] from a rightward one when a leading action is set.
 *
 * With [longSwipeLabel] and [onLongSwipe] set, the row can be dragged right up to its full width and
 * [longSwipeLabel] appears in the uncovered strip; releasing past [LONG_SWIPE_FRACTION] of the width
 * closes the row and runs [onLongSwipe]. The long-swipe action is also offered as an accessibility
 * custom action.
 */
@Composable
public fun SwipeToRevealRow(
    /** Identity of the row: any of its drag state resets when this changes. */
    rowKey: String,
    reveal: RowReveal,
    trailingLabel: String,
    onRevealChange: (RowReveal) -> Unit,
    onTrailingAction: () -> Unit,
    modifier: Modifier = Modifier,
    leadingLabel: String? = null,
    /** When false, a rightward drag does not reveal the leading action. */
    leadingEnabled: Boolean = true,
    onLeadingAction: (() -> Unit)? = null,
    /** Label of the action run by a long rightward swipe; set together with [onLongSwipe]. */
    longSwipeLabel: String? = null,
    /** Runs when a long swipe is released past the commit point. */
    onLongSwipe: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // This is both the resting distance of an open row and the full width of each action panel.
    val settledWidth = 148.dp
    val settledPx = with(density) { settledWidth.toPx() }
    val leadingAvailable = leadingLabel != null && onLeadingAction != null && leadingEnabled
    val longSwipeAvailable = longSwipeLabel != null && onLongSwipe != null

    // Drag offset and any running settle animation are keyed to rowKey, so a row reused for
    // another item starts closed with no animation carried over.
    val offsetPx = remember(rowKey) { mutableStateOf(0f) }
    val settleJob = remember(rowKey) { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Cancelling first keeps two springs from writing offsetPx at once. Starting from the current
    // offset lets a retarget continue from wherever the row is.
    fun settleTo(target: Float) {
        settleJob.value?.cancel()
        settleJob.value = scope.launch {
            animate(initialValue = offsetPx.value, targetValue = target, animationSpec = spring()) { v, _ ->
                offsetPx.value = v
            }
        }
    }

    // This runs on first composition and again only when reveal changes. Drag end settles
    // directly, so the row moves even if the parent passes back the same value.
    LaunchedEffect(reveal) {
        settleTo(
            when (reveal) {
                RowReveal.TRAILING -> -settledPx
                RowReveal.LEADING -> settledPx
                RowReveal.NONE -> 0f
            },
        )
    }

    val rawOffset = offsetPx.value
    // Both sides use this, capped at the settled width. With settledPx = 296, a long swipe at 600
    // px still exposes 296 px.
    val trailingExposed = abs(rawOffset).coerceIn(0f, settledPx)
    val trailingExposedDp = with(density) { trailingExposed.toDp() }
    // Offsets within half a pixel of rest show neither side, matching the rounded offset that
    // draws the row at zero.
    val showTrailing = rawOffset < -0.5f
    val showLeading = leadingAvailable && rawOffset > 0.5f

    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (longSwipeAvailable) {
                    // Unlike a committed drag, this action neither moves the row nor calls
                    // onRevealChange.
                    Modifier.semantics(mergeDescendants = false) {
                        customActions = listOf(
                            CustomAccessibilityAction(longSwipeLabel!!) { onLongSwipe!!.invoke(); true },
                        )
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Row always holds exactly two children, so SpaceBetween pins the first to the start
        // edge and the second to the end. The 1 dp boxes stand in for a hidden side.
        Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            when {
                showLeading -> RevealAction(trailingExposedDp, settledWidth, Alignment.CenterStart, leadingLabel!!, onLeadingAction!!)
                // Only reached when the leading action is not available, since showLeading is
                // checked first.
                longSwipeAvailable && rawOffset > 0.5f -> {
                    // The drag reads as PULLING THE ROW AWAY: the action is announced in the strip
                    // it uncovers, not on a panel of its own. The label REVEALS — nothing slides.
                    Box(
                        modifier = Modifier
                            .width(with(density) { rawOffset.coerceAtLeast(0f).toDp() })
                            .fillMaxHeight()
                            .clipToBounds(),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(longSwipeLabel!!, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                    }
                }
                else -> Box(Modifier.width(1.dp))
            }
            if (showTrailing) {
                RevealAction(trailingExposedDp, settledWidth, Alignment.CenterEnd, trailingLabel, onTrailingAction, destructive = true)
            } else {
                Box(Modifier.width(1.dp))
            }
        }
        // Declared after the Row, so the content draws on top and covers the actions until moved.
        // The offset lambda reads state at placement, not composition.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetPx.value.roundToInt(), 0) }
                .pointerInput(rowKey, leadingAvailable, longSwipeAvailable) {
                    detectHorizontalDragGestures(
                        onDragStart = { settleJob.value?.cancel() },
                        onDragEnd = {
                            if (longSwipeAvailable && offsetPx.value >= size.width * LONG_SWIPE_FRACTION) {
                                // Commit: the row returns to rest and the long-swipe action runs.
                                settleTo(0f)
                                // The parent hears NONE before onLongSwipe runs, so the action
                                // sees the row already closing.
                                onRevealChange(RowReveal.NONE)
                                onLongSwipe!!()
                                return@detectHorizontalDragGestures
                            }
                            val target = when {
                                // One third of the settled distance opens a side. With settledPx =
                                // 296, a drag past 98.7 px is needed.
                                offsetPx.value < -settledPx / 3f -> RowReveal.TRAILING
                                leadingAvailable && offsetPx.value > settledPx / 3f -> RowReveal.LEADING
                                else -> RowReveal.NONE
                            }
                            settleTo(
                                when (target) {
                                    RowReveal.TRAILING -> -settledPx
                                    RowReveal.LEADING -> settledPx
                                    RowReveal.NONE -> 0f
                                },
                            )
                            onRevealChange(target)
                        },
                        onDragCancel = {
                            settleTo(0f)
                            onRevealChange(RowReveal.NONE)
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            settleJob.value?.cancel()
                            val maxRight = when {
                                // A long swipe may reach the full row width; a leading action
                                // stops at settledPx; with neither, the row cannot move right.
                                // Leftward travel is always capped at settledPx.
                                longSwipeAvailable -> size.width.toFloat()
                                leadingAvailable -> settledPx
                                else -> 0f
                            }
                            offsetPx.value = (offsetPx.value + dragAmount).coerceIn(-settledPx, maxRight)
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

/**
 * The panel keeps fullWidth inside a box clipped to exposed. The alignment keeps the edge nearest
 * the row's side visible, so a partial reveal shows the panel's outer part.
 */
@Composable
private fun RevealAction(
    exposed: Dp,
    fullWidth: Dp,
    alignment: Alignment,
    label: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    // The action is ALWAYS at its full width and simply uncovered — revealing never releases the
    // action as a panel travelling out of its edge. It sits in the strip under the row.
    Box(
        modifier = Modifier
            .width(exposed)
            .fillMaxHeight()
            .clipToBounds(),
        contentAlignment = alignment,
    ) {
        Column(
            modifier = Modifier
                .width(fullWidth)
                .fillMaxHeight()
                .clip(RoundedCornerShape(16.dp))
                .background(if (destructive) NibiColors.danger else NibiColors.moss)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // contentDescription is null because the label below carries the text.
            Icon(
                imageVector = if (destructive) NibiIcons.Trash2 else NibiIcons.Heart,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (destructive) Color.White else NibiColors.onMoss,
            )
            Text(
                text = label,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.labelMedium,
                color = if (destructive) Color.White else NibiColors.onMoss,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}
