/*
 * Draws one note as a 3:4 grid card with its picture, status badge, age label and selection mark,
 * and turns a sideways drag on it into a scrub through older revisions. One pointer loop handles
 * taps, long presses and drags. A short tap opens the note or toggles selection, and a press held
 * past the long-press timeout toggles selection. A horizontal drag past the axis lock moves the
 * card through an Animatable offset. HistorySwipe turns that offset into a progress and a frame
 * index, which CardPicture uses to pick the picture and which decide on release which revision id
 * goes to onOpenHistory. Screen readers get the same actions through merged semantics and the text
 * built by noteDescription.
 */
package app.pritanix.feature.conversations

import android.content.res.Resources
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.nibi.NibiAvatar
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.decodeSampled
import app.pritanix.core.ui.nibi.rememberLocalImage
import app.pritanix.core.ui.shortAge
import app.pritanix.domain.note.Note
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Shared by the clip, the graphics layer shape and every border, so the card, its shadow and its
 * outline keep the same corners.
 */
private val CardShape = RoundedCornerShape(14.dp)

/**
 * The card never changes state itself; it only calls back, and onOpenHistory gets a revision id
 * from a scrub or null from the accessibility action.
 */
@Composable
fun NoteCard(
    state: NoteCardState,
    column: GridColumn,
    now: Long,
    onOpen: () -> Unit,
    onToggleSelected: () -> Unit,
    onOpenHistory: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Horizontal translation in pixels, where zero means at rest; that test drives the reveal
    // layer, zIndex, shadow and the resting-position tracking.
    val offset = remember { Animatable(0f) }
    // Read from the pointer input size each time the gesture block starts.
    var widthPx by remember { mutableStateOf(1f) }
    var leftInWindow by remember { mutableStateOf(0f) }
    var travelPx by remember { mutableStateOf(1f) }
    // Window width, used with the card's resting left edge to measure the free room on each side.
    val screenWidthPx = LocalWindowInfo.current.containerSize.width.toFloat()
    // Whether the current drag has moved off the first frame; each flip gives a haptic tick, and
    // on release it decides whether history opens.
    var passedThreshold by remember { mutableStateOf(false) }

    val preview = state.preview
    // A revision still being drawn replaces the stored current picture, so the card shows the
    // in-progress image when there is one.
    val current = state.inProgress?.previewPath ?: preview?.currentPath
    // The shown picture first, then up to 11 older revisions.
    val frames = remember(current, preview?.historyPaths) {
        listOfNotNull(current) + (preview?.historyPaths ?: emptyList()).take(11)
    }
    // Kept in step with frames, so scrub index i picks revision i; the current revision id is
    // always first.
    val revisions = remember(state.note.currentRevisionId, preview?.historyRevisionIds) {
        listOf(state.note.currentRevisionId) + (preview?.historyRevisionIds ?: emptyList()).take(11)
    }
    // The gesture reads the latest lists without restarting.
    val latestFrames by rememberUpdatedState(frames)
    val latestRevisions by rememberUpdatedState(revisions)
    // Only a sequence above 1 counts as having something older to scrub to.
    val hasHistory = state.note.currentSequence > 1

    val resources = LocalResources.current
    // Uses the same now as the visible age label, so the spoken age matches what is drawn.
    val description = noteDescription(state, now, resources)
    val chooseLabel = stringResource(R.string.note_action_choose)
    val openLabel = stringResource(R.string.note_action_open)
    val chooseToDelete = stringResource(R.string.note_action_choose_to_delete)
    val viewHistory = stringResource(R.string.note_view_history)

    // Derived from the animated offset on every frame, so the reveal fade, lift and picture follow
    // both the drag and the return animation.
    val progress = HistorySwipe.progress(offset.value, column, travelPx)
    val scrub = HistorySwipe.scrubIndex(progress, frames.size)
    val swiping = offset.value != 0f
    // Limits are given in dp and converted, so they scale with density: 8dp of give without
    // history, 10dp before a direction is chosen, 1200dp per second for a fling.
    val rubberBandPx = with(density) { 8.dp.toPx() }
    val axisLockPx = with(density) { 10.dp.toPx() }
    val flingPx = with(density) { 1200.dp.toPx() }
    // While multi-selecting, or with no picture at all, a sideways drag cancels the gesture
    // instead of moving the card.
    val canSwipe = !state.selecting && frames.isNotEmpty()

    // Raised above neighbouring cards while swiping so the moved, scaled card and its shadow draw
    // over them.
    Box(modifier.zIndex(if (swiping) 1f else 0f).aspectRatio(0.75f)) {
        // This layer sits behind the moving card and fades in with progress, telling the user
        // whether letting go will show history.
        if (swiping) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CardShape)
                    .background(NibiColors.surfaceElevated)
                    .alpha(HistorySwipe.revealAlpha(progress)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = NibiIcons.history,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = NibiColors.textPrimary,
                )
                Text(
                    text = stringResource(if (hasHistory) R.string.note_view_history else R.string.note_no_history),
                    modifier = Modifier.padding(top = 8.dp),
                    color = NibiColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    translationX = offset.value
                    // Grows by at most 4 percent; for example progress 0.5 lifts by 0.02, and
                    // progress 1 or more is capped at 0.04.
                    val lift = (progress * 0.04f).coerceAtMost(0.04f)
                    scaleX = 1f + lift
                    scaleY = 1f + lift
                    shadowElevation = if (swiping) 16.dp.toPx() else 0f
                    shape = CardShape
                    clip = true
                }
                .semantics(mergeDescendants = true) {
                    contentDescription = description
                    selected = state.selected
                    onClick(label = if (state.selecting) chooseLabel else openLabel) {
                        if (state.selecting) onToggleSelected() else onOpen()
                        true
                    }
                    onLongClick(label = chooseToDelete) {
                        onToggleSelected()
                        true
                    }
                    // The custom action passes null rather than a revision id because there is no
                    // scrub position to choose from.
                    if (canSwipe && hasHistory) {
                        customActions = listOf(
                            CustomAccessibilityAction(viewHistory) {
                                onOpenHistory(null)
                                true
                            },
                        )
                    }
                }
                .onGloballyPositioned {
                    // Only track the resting position, not the one while dragged.
                    if (offset.value == 0f) leftInWindow = it.positionInWindow().x
                }
                .pointerInput(state.note.noteId, state.selecting, canSwipe, column, hasHistory) {
                    widthPx = size.width.toFloat()
                    awaitEachGesture {
                        // requireUnconsumed is false so the card still sees presses that another
                        // handler has already consumed.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val tracker = VelocityTracker()
                        tracker.addPosition(down.uptimeMillis, down.position)
                        var total = Offset.Zero
                        var dragging = false
                        var cancelled = false
                        var upTime = down.uptimeMillis
                        while (true) {
                            // Only the first pointer is followed; if it drops out of an event the
                            // gesture counts as cancelled and does nothing on release.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                            if (change == null) {
                                cancelled = true
                                break
                            }
                            upTime = change.uptimeMillis
                            // Lift-off ends the loop, leaving upTime at the release time used for
                            // the long-press check.
                            if (!change.pressed) break
                            val delta = change.positionChange()
                            total += delta
                            if (!dragging) {
                                // Leave vertical drags to the scrolling grid.
                                if (abs(total.y) > axisLockPx && abs(total.y) > abs(total.x)) {
                                    cancelled = true
                                    break
                                }
                                // Once horizontal motion passes the lock the direction is fixed,
                                // and later vertical motion no longer cancels the gesture.
                                if (abs(total.x) > axisLockPx) {
                                    if (!canSwipe) {
                                        cancelled = true
                                        break
                                    }
                                    dragging = true
                                    // Travel is the larger gap to a screen edge, never less than
                                    // the card width; a 300px card resting at x=40 on a 1080px
                                    // window gives max(40, 740) = 740.
                                    travelPx = maxOf(leftInWindow, screenWidthPx - leftInWindow - widthPx)
                                        .coerceAtLeast(widthPx)
                                    passedThreshold = false
                                }
                            }
                            if (dragging) {
                                // Consuming each move after the drag is claimed keeps the grid
                                // from also scrolling.
                                change.consume()
                                tracker.addPosition(change.uptimeMillis, change.position)
                                // Without history the card only gives a little.
                                val target = if (hasHistory) total.x else total.x.coerceIn(-rubberBandPx, rubberBandPx)
                                // Launched on the composition scope so the offset updates without
                                // blocking the pointer loop.
                                scope.launch { offset.snapTo(target) }
                                // Worked out from target rather than offset.value, because the
                                // launched snap may not have run yet.
                                val passed = hasHistory &&
                                    HistorySwipe.scrubIndex(HistorySwipe.progress(target, column, travelPx), latestFrames.size) != 0
                                if (passed != passedThreshold) {
                                    passedThreshold = passed
                                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                }
                            }
                        }
                        if (dragging) {
                            val finalProgress = HistorySwipe.progress(offset.value, column, travelPx)
                            // A fast sideways release also counts, but only when progress is above
                            // zero, so a quick flick can open history before the first frame is
                            // passed.
                            val flung = abs(tracker.calculateVelocity().x) > flingPx && finalProgress > 0f
                            if (hasHistory && (passedThreshold || flung)) {
                                // getOrNull gives null if the scrub index runs past the revisions
                                // list, and onOpenHistory then receives null.
                                onOpenHistory(latestRevisions.getOrNull(HistorySwipe.scrubIndex(finalProgress, latestFrames.size)))
                            }
                            passedThreshold = false
                            // The card springs back whether or not history was opened.
                            scope.launch { offset.animateTo(0f) }
                        } else if (!cancelled) {
                            // A long press is judged at release from how long the finger was down,
                            // so selection toggles on lift; a held press that moved less than the
                            // axis lock still counts.
                            if (upTime - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis) {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onToggleSelected()
                            } else if (state.selecting) {
                                onToggleSelected()
                            } else {
                                onOpen()
                            }
                        }
                    }
                }
                .then(
                    when {
                        // The first matching state wins, so a selected card shows the thicker
                        // outline even while posting, in progress or failed.
                        state.selected -> Modifier.border(3.dp, NibiColors.moss, CardShape)
                        state.posting || state.inProgress != null -> Modifier.border(2.dp, NibiColors.moss, CardShape)
                        state.failed -> Modifier.border(2.dp, NibiColors.danger, CardShape)
                        else -> Modifier
                    },
                ),
        ) {
            // scrub picks the frame index chosen by the drag, and swiping tells CardPicture when
            // to start decoding older frames.
            CardPicture(frames, scrub, swiping, state.note)
            if (state.isNew) {
                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(10.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(NibiColors.moss),
                )
            }
            // The check circle appears only in selection mode: filled with a tick when selected,
            // hollow on a dark wash otherwise.
            if (state.selecting) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(if (state.selected) NibiColors.moss else Color.Black.copy(alpha = 0.35f))
                        .border(2.dp, if (state.selected) NibiColors.moss else Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (state.selected) {
                        Icon(
                            imageVector = NibiIcons.check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = NibiColors.onMoss,
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At most one item shows: failure outranks posting, posting outranks an
                // in-progress revision, and avatars appear only when none of these apply and there
                // are at least two contributors.
                when {
                    state.failed -> Badge(NibiColors.danger) {
                        Text(
                            text = "!",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    state.posting -> Badge(Color.Black.copy(alpha = 0.6f)) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    }
                    state.inProgress != null -> Badge(Color.Black.copy(alpha = 0.6f)) {
                        Icon(
                            imageVector = NibiIcons.history,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Color.White,
                        )
                    }
                    state.contributors.size >= 2 -> Contributors(state.contributors)
                }
                // Pushes the age label to the trailing edge whatever badge sits on the left.
                Spacer(Modifier.weight(1f))
                Text(
                    text = shortAge(state.note.updatedAt, now).asString(),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Shows the first frame at rest, and while scrubbing shows the decoded frame at scrub or the
 * nearest lower decoded one, falling back to the first frame. For example, scrub 3 with only
 * frames 1 and 2 decoded shows frame 2.
 */
@Composable
private fun CardPicture(frames: List<String>, scrub: Int, swiping: Boolean, note: Note) {
    val current = rememberLocalImage(frames.firstOrNull(), 720)
    // Older frames decoded by index; the whole cache is dropped whenever the frames list changes.
    val decoded = remember(frames) { mutableStateMapOf<Int, ImageBitmap>() }
    // Older frames are only decoded once the user starts scrubbing.
    LaunchedEffect(swiping, frames) {
        if (!swiping) return@LaunchedEffect
        // Frames are decoded in order, so low indices are ready first; a path that fails to decode
        // stays absent and is tried again the next time the effect runs.
        frames.forEachIndexed { index, path ->
            if (index != 0 && !decoded.containsKey(index)) {
                decodeSampled(path, 480)?.let { decoded[index] = it }
            }
        }
    }
    val shown = if (swiping && scrub != 0) {
        (scrub downTo 1).firstNotNullOfOrNull { decoded[it] } ?: current
    } else {
        current
    }
    // A card with no frames shows the note's own background colour, or the default paper when it
    // has none; cards with a picture use the elevated surface behind it.
    val paper = note.backgroundColor?.let { Color(it) } ?: NibiColors.paper
    Box(
        Modifier
            .fillMaxSize()
            .background(if (frames.isEmpty()) paper else NibiColors.surfaceElevated),
    ) {
        // With no bitmap, only the background is drawn.
        if (shown != null) {
            Image(
                bitmap = shown,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * A fixed 22dp coloured circle that centres a small glyph, spinner or icon.
 */
@Composable
private fun Badge(color: Color, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Draws at most three avatars, each shifted 6dp further left than the one before so they overlap;
 * index 2, for example, is offset by -12dp.
 */
@Composable
private fun Contributors(contributors: List<Contributor>) {
    Row {
        contributors.take(3).forEachIndexed { index, contributor ->
            val bitmap = rememberLocalImage(contributor.avatarPath, 96)
            NibiAvatar(
                contributor.displayName,
                if (index != 0) Modifier.offset(x = (index * -6).dp) else Modifier,
                bitmap,
                20.dp,
                NibiColors.background,
            )
        }
    }
}

/**
 * Builds the spoken label by nesting strings. The age sentence is fed into at most one status
 * template, chosen in the order failed, posting, in progress, new. The result is then fed into the
 * contributor template with the names joined by commas.
 */
private fun noteDescription(state: NoteCardState, now: Long, resources: Resources): String {
    var said = resources.getString(
        R.string.note_description,
        shortAge(state.note.updatedAt, now).resolve(resources),
    )
    val status = when {
        state.failed -> R.string.note_description_failed
        state.posting -> R.string.note_description_posting
        state.inProgress != null -> R.string.note_description_in_progress
        state.isNew -> R.string.note_description_new
        else -> null
    }
    if (status != null) {
        said = resources.getString(status, said)
    }
    if (state.contributors.size >= 2) {
        said = resources.getString(
            R.string.note_description_by,
            said,
            state.contributors.joinToString { it.displayName },
        )
    }
    return said
}
