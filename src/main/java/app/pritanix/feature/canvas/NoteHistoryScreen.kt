/*
 * Shows a note's revisions as a horizontal pager of composite images under a header, with page
 * dots and an edit hint, and can hand the newest card off to the editor with an animation. The
 * screen reads all content from NoteHistoryViewModel's uiState. It calls load when noteId changes,
 * ensureImages whenever the pager lands on a page, and removeNewest from the confirm dialog. Index
 * 0 is the newest revision: only that page can be removed, pulled or edited. A long enough upward
 * pull on page 0 first records that card's window bounds. It then animates an overlay from those
 * bounds onto the canvas paper rectangle and calls onOpenNote only when the animation ends.
 */
package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.nibi.NibiConfirmDialog
import app.pritanix.core.ui.nibi.rememberLocalImage
import app.pritanix.domain.drawing.CanvasAspectRatio
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import app.pritanix.core.ui.nibi.NibiBackButton
import app.pritanix.core.ui.nibi.NibiIcons
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import kotlinx.coroutines.CoroutineScope
import app.pritanix.core.ui.nibi.NibiAvatar
import kotlin.math.min
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.ui.draw.rotate
import app.pritanix.core.ui.nibi.NibiMascot
import app.pritanix.core.ui.nibi.NibiMascotKind

/**
 * A full-screen swipe carousel of a note's revisions.
 *
 * When [revisionId] names a loaded entry, the pager opens on that revision; otherwise it opens
 * on the newest. The image of a revision is fetched when the pager lands on its page.
 */
@Composable
fun NoteHistoryScreen(
    noteId: String,
    modifier: Modifier = Modifier,
    revisionId: String? = null,
    onBack: () -> Unit = {},
    onOpenNote: () -> Unit = {},
    viewModel: NoteHistoryViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state updates pause while the screen is not at least
    // started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on noteId, so recompositions do not reload; only a different note triggers load again.
    LaunchedEffect(noteId) { viewModel.load(noteId) }

    // Screen bounds in the window, used to place the handoff overlay.
    val screen = remember { mutableStateOf(Rect.Zero) }

    // Window bounds of page 0's card, overwritten by the carousel through onNewestBounds each time
    // that card is positioned. It is read once, when a pull passes the threshold.
    val newestCard = remember { mutableStateOf(Rect.Zero) }

    // Stays null until a handoff starts. Once set, it hides the carousel's newest card and drives
    // the overlay below; the only assignment is the pull's drag-end handler.
    val launchedFrom = remember { mutableStateOf<Rect?>(null) }

    // 0 → the card's place in the carousel; 1 → the canvas paper.
    val expansion = remember { Animatable(0f) }

    // Null only when there are no entries, in which case newestPicture is also null.
    val newest = state.entries.firstOrNull()

    // Uses the same path and 1280 argument as the page-0 card, so the overlay shows the same
    // picture the card showed.
    val newestPicture = rememberLocalImage(newest?.compositePath, 1280)

    // The recorded bounds of this Box are the origin the overlay's frames are measured from.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(NibiColors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .onGloballyPositioned { screen.value = it.boundsInWindow() },
    ) {
        // Header, pager, page dots and the edit helper, top to bottom.
        Column(modifier = Modifier.fillMaxSize()) {
            // With no entries, the header still offers back; the body shows either a spinner or a
            // message.
            if (state.entries.isEmpty()) {
                HistoryHeader(title = stringResource(R.string.history_title), subtitle = null, onBack = onBack)
                Box(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    when {
                        // Loading takes priority, so any error is only shown once loading has
                        // stopped.
                        state.loading -> CircularProgressIndicator(color = NibiColors.moss)
                        else -> Text(
                            text = state.error?.asString() ?: stringResource(R.string.history_empty),
                            color = NibiColors.textSecondary,
                            style = MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                // Recomputed on each recomposition, but rememberPagerState reads initialPage only
                // when the state is first created. A later change to revisionId or the list
                // therefore does not move the pager.
                val initialPage = initialHistoryPage(state.entries, revisionId)
                // The count lambda reads the current size, so the pager picks up added or removed
                // entries without new state.
                val pagerState = rememberPagerState(initialPage = initialPage) { state.entries.size }
                // Fetch the historical image only when the page lands on it.
                LaunchedEffect(pagerState.currentPage, state.entries.size) {
                    // Relaunches when either the page or the list size changes, so a list that
                    // grows or shrinks also re-requests images for the current page.
                    viewModel.ensureImages(pagerState.currentPage)
                }

                // Guards against a stale index after the list shrinks, e.g. viewing page 2 when
                // three entries become two. Because this branch has at least one entry, first()
                // cannot throw.
                val focused = state.entries.getOrNull(pagerState.currentPage) ?: state.entries.first()
                var confirmingRemove by remember { mutableStateOf(false) }

                val title = historyTitle(focused.revision.createdAt)
                // The author label appears only when the note has several authors. Own revisions
                // read "by you"; another author's need a known name, otherwise there is no label.
                val authorsLabel = when {
                    !state.severalAuthors -> null
                    focused.isMine -> stringResource(R.string.history_by_you)
                    else -> focused.authorName?.let { stringResource(R.string.history_by, it) }
                }
                // The string is always resolved but kept only for revisions that were drawn
                // together.
                val drawnTogether = stringResource(R.string.history_drawn_together).takeIf { focused.drawnTogether }
                // Example: both labels give "by X · drawn together"; neither gives an empty
                // string, which becomes null so the header drops its subtitle line.
                val subtitle = listOfNotNull(authorsLabel, drawnTogether).joinToString(" · ").ifEmpty { null }

                // Removal is offered only on the newest page, and only when the state allows it.
                HistoryHeader(
                    title = title,
                    subtitle = subtitle,
                    onBack = onBack,
                    onRemove = if (state.canRemoveNewest && pagerState.currentPage == 0) {
                        { confirmingRemove = true }
                    } else {
                        // A null onRemove makes HistoryHeader leave the trash button out entirely.
                        null
                    },
                )

                // Leave the screen once the note has been deleted.
                LaunchedEffect(state.noteDeleted) {
                    // Also runs on first composition; a false flag does nothing there.
                    if (state.noteDeleted) onBack()
                }

                // The wording changes when removing the newest revision would erase the whole
                // drawing.
                if (confirmingRemove) {
                    val drawingWillBeErased = state.removingDeletesDrawing
                    // Dismiss only closes the dialog, while confirm goes to the view model. The
                    // dialog stays open, showing busy and any error, until the focused revision
                    // changes.
                    NibiConfirmDialog(
                        title = stringResource(
                            if (drawingWillBeErased) R.string.history_remove_drawing_title else R.string.history_remove_title,
                        ),
                        body = stringResource(
                            if (drawingWillBeErased) R.string.history_remove_drawing_body else R.string.history_remove_body,
                        ),
                        confirmLabel = stringResource(
                            if (drawingWillBeErased) R.string.common_delete else R.string.history_remove_confirm,
                        ),
                        onDismiss = { confirmingRemove = false },
                        onConfirm = viewModel::removeNewest,
                        busy = state.removing,
                        error = state.error?.asString(),
                    )
                }

                // Keyed on the focused revision's id. Swiping away, or a removal that puts another
                // revision on page 0, closes the dialog.
                LaunchedEffect(focused.revision.revisionId) { confirmingRemove = false }

                // Pulling up on the newest page past [EDIT_PULL] hands the card off to the editor.
                val newestPage = pagerState.currentPage == 0 && !pagerState.isScrollInProgress
                // Pull offset in pixels, always between minus the threshold and zero. The card
                // moves by half of it.
                val pull = remember { Animatable(0f) }
                val scope = rememberCoroutineScope()
                // Converted with the current density, e.g. 96dp at density 2.5 gives 240px.
                val editThresholdPx = with(LocalDensity.current) { EDIT_PULL.toPx() }
                Spacer(Modifier.height(8.dp))
                Carousel(
                    state = state,
                    pagerState = pagerState,
                    pull = { pull.value },
                    modifier = Modifier
                        .weight(1f)
                        .zIndex(1f)
                        .pointerInput(newestPage) {
                            // The key restarts this block whenever newestPage flips. Off page 0,
                            // or while the pager scrolls, the block returns at once and no
                            // vertical drags are detected.
                            if (!newestPage) return@pointerInput
                            // Each vertical change is consumed, so the same drag is not also
                            // handled by the pager.
                            detectVerticalDragGestures(
                                onVerticalDrag = { change, dragAmount ->
                                    change.consume()
                                    scope.launch {
                                        // Dragging up gives a negative amount. Clamping keeps the
                                        // pull non-positive and no farther than the threshold,
                                        // e.g. -200 plus -60 with a 240px threshold becomes -240.
                                        pull.snapTo((pull.value + dragAmount).coerceIn(-editThresholdPx, 0f))
                                    }
                                },
                                onDragEnd = {
                                    scope.launch {
                                        // The clamp caps the pull at exactly minus the threshold,
                                        // so reaching the cap counts as a full pull.
                                        if (pull.value <= -editThresholdPx) {
                                            // Setting launchedFrom also sets hideNewest, so the
                                            // real card turns transparent as the overlay appears
                                            // in its place.
                                            launchedFrom.value = newestCard.value
                                            pull.snapTo(0f)
                                            // animateTo suspends until the expansion finishes, so
                                            // onOpenNote fires only after the 320 ms move.
                                            expansion.animateTo(1f, tween(EXPAND_MILLIS))
                                            onOpenNote()
                                        } else {
                                            // A pull short of the threshold springs back to rest.
                                            pull.animateTo(0f)
                                        }
                                    }
                                },
                                onDragCancel = { scope.launch { pull.animateTo(0f) } },
                            )
                        },
                    hideNewest = launchedFrom.value != null,
                    onNewestBounds = { newestCard.value = it },
                )
                // A single revision gets no dots.
                if (state.entries.size > 1) {
                    PageDots(count = state.entries.size, current = pagerState.currentPage)
                }
                // The hint is shown only on the newest page, the only page where the pull gesture
                // is active.
                EditHelper(visible = pagerState.currentPage == 0, onEdit = onOpenNote)
            }
        }

        // The handed-off card, moving from its place in the carousel onto the canvas paper.
        val rest = launchedFrom.value
        // Drawn after the Column inside the Box, so the overlay sits above the carousel.
        if (rest != null) {
            val density = LocalDensity.current
            val screenBounds = screen.value
            // Both bands are converted to pixels and kept off the paper rectangle before fitting.
            val topBandPx = with(density) { CANVAS_TOP_BAND.toPx() }
            val bottomBandPx = with(density) { bottomBandHeight.toPx() }
            // Uses the decoded picture's pixel size as the paper ratio, or the default ratio until
            // the picture has loaded.
            val paperRatio = newestPicture?.let { CanvasAspectRatio(it.width, it.height) }
                ?: CanvasAspectRatio.DEFAULT
            // Settles onto the aspect-fitted paper rectangle the editor's canvas occupies.
            val paperFrame = canvasPaper(screenBounds.size, topBandPx, bottomBandPx, paperRatio)
            // The card bounds are window coordinates; subtracting the screen Box's origin puts
            // them in the Box's space used by offset. Example: a card at (60, 300) with the screen
            // at (0, 24) becomes (60, 276).
            val carouselFrame = rest.translate(-screenBounds.left, -screenBounds.top)
            // Each edge moves linearly with expansion, e.g. at 0.5 the frame is halfway between
            // card and paper.
            val frame = lerp(carouselFrame, paperFrame, expansion.value)
            Box(
                modifier = Modifier
                    .offset { IntOffset(frame.left.roundToInt(), frame.top.roundToInt()) }
                    .size(with(density) { DpSize(frame.width.toDp(), frame.height.toDp()) })
                    // Corners straighten as the frame settles onto the canvas.
                    .clip(RoundedCornerShape(((1f - expansion.value) * 20f).dp))
                    .background(Color.White),
                contentAlignment = Alignment.TopStart,
            ) {
                // Until the picture decodes, the overlay is a plain white frame.
                newestPicture?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}

/**
 * Length of the handoff in milliseconds; onOpenNote waits for it.
 */
private const val EXPAND_MILLIS = 320

/**
 * Height reserved above the paper when fitting the overlay's final rectangle.
 */
private val CANVAS_TOP_BAND = 56.dp

/**
 * Both the pull needed to edit and the clamp on it, so the card itself moves at most 48dp.
 */
private val EDIT_PULL = 96.dp

@Composable
private fun HistoryHeader(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    // Back and trash buttons overlay the header, so the title stays centred whether or not the
    // trash button is present.
    Box(Modifier.fillMaxWidth().height(64.dp)) {
        NibiBackButton(onBack, Modifier.align(Alignment.CenterStart).padding(start = 4.dp))
        if (onRemove != null) {
            // The icon's description is null; the button's semantics carry this label instead.
            val removeCd = stringResource(R.string.history_remove)
            // Gives the 22dp icon a circular 48dp touch target.
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp)
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onRemove)
                    .semantics { contentDescription = removeCd },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    NibiIcons.trash2, null,
                    Modifier.size(22.dp),
                    tint = NibiColors.textSecondary,
                )
            }
        }
        // Title and subtitle merge into one accessibility heading node.
        Column(
            Modifier
                .align(Alignment.Center)
                .semantics(mergeDescendants = true) { heading() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = NibiColors.textPrimary)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = NibiColors.textSecondary)
            }
        }
    }
}

/**
 * Assigns the given label as the node's content description.
 */
fun SemanticsPropertyReceiver.setRemoveDescription(removeLabel: String) {
    contentDescription = removeLabel
}

/**
 * Marks the node as a heading for accessibility services.
 */
fun SemanticsPropertyReceiver.setHeadingRole() {
    heading()
}

/**
 * Horizontally swipeable carousel of history pages. Peeks one neighbor on each side.
 */
@Composable
private fun Carousel(state: NoteHistoryUiState, pagerState: PagerState,
                     pull: () -> Float, modifier: Modifier = Modifier,
                     hideNewest: Boolean = false,
                     onNewestBounds: (Rect) -> Unit = {}) {
    // Passed to every page so its accessibility actions can launch pager scrolls.
    val scope = rememberCoroutineScope()
    // Entrance animation from 90% to 100%, run once when the carousel enters composition.
    val entrance = remember { Animatable(0.9f) }
    // The Unit key runs this once per entry into composition; only the focused page uses the
    // scale.
    LaunchedEffect(Unit) { entrance.animateTo(1f, tween(250)) }
    HorizontalPager(
        state = pagerState,
        modifier = modifier.fillMaxWidth(),
        // 44dp padding each side leaves a sliver of each neighbor page visible.
        contentPadding = PaddingValues(horizontal = 44.dp),
        pageSpacing = 8.dp,
        // Pages anchor to the top.
        verticalAlignment = Alignment.Top,
    ) { page -> CarouselPage(state, pagerState, page, entrance, pull, hideNewest, onNewestBounds, scope) }
}

// ── carousel ─────────────────────────────────────────────────────────────────

@Composable
private fun CarouselPage(
    state: NoteHistoryUiState,
    pagerState: PagerState,
    page: Int,
    entrance: Animatable<Float, AnimationVector1D>,
    pull: () -> Float,
    hideNewest: Boolean,
    onNewestBounds: (Rect) -> Unit,
    scope: CoroutineScope,
) {
    val entries = state.entries
    val entry = entries[page]
    // Own revisions use the "you" string; another author with no name leaves who null and the
    // label without an author.
    val who = if (entry.isMine) stringResource(R.string.common_you) else entry.authorName
    val pageLabel = if (who != null) {
        stringResource(R.string.history_revision_from_by, historyTitle(entry.revision.createdAt), who)
    } else {
        stringResource(R.string.history_revision_from, historyTitle(entry.revision.createdAt))
    }
    // Resolved in composition because the semantics lambda below cannot call stringResource.
    val olderAction = stringResource(R.string.history_older)
    val newerAction = stringResource(R.string.history_newer)
    // The pager's live position: an integer while settled, fractional mid-fling.
    val pageOffset = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction).coerceIn(-1f, 1f)
    val distance = abs(pageOffset)
    val isFocused = page == pagerState.currentPage
    // The peeked pages scale down and fade as they slide away.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .graphicsLayer {
                // At distance 1 a page is scaled to 0.86 and drawn at 0.55 alpha.
                val fadeScale = 1f - 0.14f * distance
                val introScale = if (isFocused) entrance.value else 1f
                scaleX = fadeScale * introScale
                scaleY = fadeScale * introScale
                alpha = 1f - 0.45f * distance
                // Only the newest card follows the pull; the pull is in pixels, so -240px moves
                // the card 120px up.
                if (page == 0) {
                    translationY = pull() * 0.5f // the card follows half the pull
                }
                // Once the handoff starts, the overlay stands in for this card.
                if (page == 0 && hideNewest) {
                    alpha = 0f
                }
            }
            .then(
                if (page == 0) {
                    // Only page 0 reports bounds, giving the overlay its starting rectangle.
                    Modifier.onGloballyPositioned { coords -> onNewestBounds(coords.boundsInWindow()) }
                } else {
                    Modifier
                },
            )
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .semantics {
                contentDescription = pageLabel
                // Higher indices are older. The last page gets no "older" action and page 0 gets
                // no "newer" one.
                val actions = buildList {
                    if (page < entries.lastIndex) {
                        add(
                            CustomAccessibilityAction(olderAction) {
                                scope.launch { pagerState.animateScrollToPage(page + 1) }
                                // Returns true at once to report the action handled while the
                                // scroll runs in the scope.
                                true
                            },
                        )
                    }
                    if (page > 0) {
                        add(
                            CustomAccessibilityAction(newerAction) {
                                scope.launch { pagerState.animateScrollToPage(page - 1) }
                                true
                            },
                        )
                    }
                }
                customActions = actions
            },
    ) {
        val path = entry.compositePath
        // Loaded per page from the entry's composite path; when the path is null, this branch
        // shows the spinner below.
        val bmp = rememberLocalImage(path, 1280)
        when {
            bmp != null -> Image(
                bitmap = bmp,
                contentDescription = null, // the page's Box carries the label
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // No path yet shows a spinner; a path without a loaded image shows it isn't downloaded.
            path == null -> CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = NibiColors.mossSecondary,
            )
            else -> Text(
                stringResource(R.string.history_not_downloaded),
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
        }
        // The page's participants in the bottom corner, when the entry lists them.
        val people = entry.participants
        // No participant row is drawn when the entry has no list.
        if (people != null) {
            Participants(
                people = people,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
            )
        }
    }
}

@Composable
private fun Participants(
    people: List<HistoryParticipant>,
    modifier: Modifier = Modifier,
) {
    // The spoken label names every participant, even those beyond the four avatars drawn.
    val label = stringResource(R.string.history_drawn_by, people.joinToString { it.displayName })
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = label },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each avatar after the first shifts 8dp further left per index so they overlap, e.g. the
        // fourth sits 24dp left. The offset does not shrink the Row's measured width.
        people.take(4).forEachIndexed { index, person ->
            NibiAvatar(
                name = person.displayName,
                modifier = if (index == 0) Modifier else Modifier.offset(x = (-8 * index).dp),
                avatarBitmap = rememberLocalImage(person.avatarPath, 96),
                size = 28.dp,
                onAvatarColor = Color.White,
            )
        }
    }
}

@Composable
private fun PageDots(count: Int, current: Int) {
    // At most five dots, kept centred on the current page where possible.
    val windowSize = 5
    // Example: 10 entries on page 7 gives a start of 5 (range 0–5) and an end of 10, so a leading
    // small dot and no trailing one. With 3 entries the range collapses to 0 and all three show.
    val safeStart = (current - (windowSize / 2)).coerceIn(0, (count - windowSize).coerceAtLeast(0))
    val safeEnd = min(count, safeStart + windowSize)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small dot marks pages hidden before the window; the one after the loop marks pages
        // after it.
        if (safeStart > 0) MoreDot()
        for (index in safeStart until safeEnd) {
            val size = if (index == current) 12.dp else 9.dp
            Box(
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .size(size)
                    .clip(CircleShape)
                    .background(if (index == current) NibiColors.textPrimary else NibiColors.textMuted),
            )
        }
        if (safeEnd < count) MoreDot()
    }
}

@Composable
private fun MoreDot() {
    // Smaller than the 9dp page dots so it reads as an overflow marker.
    Box(
        modifier = Modifier
            .padding(horizontal = 6.dp)
            .size(5.dp)
            .clip(CircleShape)
            .background(NibiColors.textMuted),
    )
}

// Swipe-to-edit hint that fades in while visible is set; it also exposes
// an accessibility action that triggers onEdit.
@Composable
private fun EditHelper(
    visible: Boolean,
    onEdit: () -> Unit,
) {
    val editLabel = stringResource(R.string.history_edit)
    // The fixed 190dp height keeps its space reserved while hidden, so the pager above does not
    // resize as the hint fades.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(190.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {
                        // The action calls onEdit directly, skipping the pull-and-expand
                        // animation.
                        customActions =
                            listOf(
                                CustomAccessibilityAction(
                                    label = editLabel,
                                    action = {
                                        onEdit()
                                        true
                                    },
                                ),
                            )
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The right-pointing chevron turned 90 degrees clockwise points downward.
                Icon(
                    NibiIcons.chevronRight,
                    contentDescription = null,
                    tint = NibiColors.textSecondary,
                    modifier = Modifier.size(26.dp).rotate(90f),
                )
                Text(
                    stringResource(R.string.history_swipe_to_edit),
                    color = NibiColors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(10.dp))
                NibiMascot(NibiMascotKind.Writing, Modifier.size(104.dp))
            }
        }
    }
}
