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

/**
 * A full-screen swipe carousel of a note's revisions.
 *
 * When [initialRevisionId] names a loaded entry, the pager opens on that revision; otherwise it opens
 * on the newest. The image of a revision is fetched when the pager lands on its page.
 */
@Composable
fun NoteHistoryScreen(
    noteId: String,
    modifier: Modifier = Modifier,
    initialRevisionId: String? = null,
    onBack: () -> Unit = {},
    onEdit: () -> Unit = {},
    viewModel: NoteHistoryViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Reloads whenever noteId changes.
    LaunchedEffect(noteId) { viewModel.load(noteId) }

    // Screen bounds in the window, used to place the handoff overlay.
    val screen = remember { mutableStateOf(Rect.Zero) }

    // Window bounds of the page-0 card, refreshed on each of its layouts.
    val newestCard = remember { mutableStateOf(Rect.Zero) }

    // Non-null once a hand-off has begun; nothing here sets it back to null.
    val launchedFrom = remember { mutableStateOf<Rect?>(null) }

    // 0 → the card's place in the carousel; 1 → the canvas paper.
    val expansion = remember { Animatable(0f) }

    // Entries are newest first: page 0 always shows the newest revision.
    val newest = state.entries.firstOrNull()

    val newestPicture = rememberLocalImage(newest?.compositePath, maxEdgePx = 1280)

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
            // With no entries: a spinner while loading, otherwise the error text, or the empty
            // message if there is no error.
            if (state.entries.isEmpty()) {
                HistoryHeader(title = stringResource(R.string.history_title), subtitle = null, onBack = onBack)
                Box(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    when {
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
                // Only the first value reaches the pager; rememberPagerState ignores later ones.
                val initialPage = initialHistoryPage(state.entries, initialRevisionId)
                val pagerState = rememberPagerState(initialPage = initialPage) { state.entries.size }
                // Fetch the historical image only when the page lands on it.
                LaunchedEffect(pagerState.currentPage, state.entries.size) {
                    viewModel.ensureImages(pagerState.currentPage)
                }

                // Falls back to the first entry if the current page lies past the end of a
                // shrunken list.
                val focused = state.entries.getOrNull(pagerState.currentPage) ?: state.entries.first()
                var confirmingRemove by remember { mutableStateOf(false) }

                val title = historyTitle(focused.revision.createdAt)
                val authorsLabel = when {
                    // Authorship is shown only for notes with several authors. An entry with no
                    // author name gets no label.
                    !state.severalAuthors -> null
                    focused.isMine -> stringResource(R.string.history_by_you)
                    else -> focused.authorName?.let { stringResource(R.string.history_by, it) }
                }
                val drawnTogether = stringResource(R.string.history_drawn_together).takeIf { focused.drawnTogether }
                // Example: "by you · drawn together". With neither part the subtitle is null and
                // the header shows a single line.
                val subtitle = listOfNotNull(authorsLabel, drawnTogether).joinToString(" · ").ifEmpty { null }

                HistoryHeader(
                    title = title,
                    subtitle = subtitle,
                    onBack = onBack,
                    onRemove = if (state.canRemoveNewest && pagerState.currentPage == 0) {
                        { confirmingRemove = true }
                    } else {
                        null
                    },
                )

                // Leave the screen once the note has been deleted.
                LaunchedEffect(state.noteDeleted) {
                    // Runs when the flag changes; a false value does nothing.
                    if (state.noteDeleted) onBack()
                }

                if (confirmingRemove) {
                    // One flag picks title, body and confirm label together, so the dialog wording
                    // stays consistent.
                    val drawingWillBeErased = state.removingDeletesDrawing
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

                // Any change of the focused revision closes the dialog, whether from swiping away
                // or the newest entry changing after a removal.
                LaunchedEffect(focused.revision.revisionId) { confirmingRemove = false }

                // Pulling up on the newest page past [EDIT_PULL] hands the card off to the editor.
                val newestPage = pagerState.currentPage == 0 && !pagerState.isScrollInProgress
                val pull = remember { Animatable(0f) }
                val scope = rememberCoroutineScope()
                // Example: 96dp at density 3 is 288px.
                val editThresholdPx = with(LocalDensity.current) { EDIT_PULL.toPx() }
                Spacer(Modifier.height(8.dp))
                Carousel(
                    state = state,
                    pagerState = pagerState,
                    pullOffset = { pull.value },
                    modifier = Modifier
                        .weight(1f)
                        .zIndex(1f)
                        .pointerInput(newestPage) {
                            // Keyed on newestPage, so the detector restarts when it changes. Off
                            // the newest page or mid-scroll no vertical detector exists, leaving
                            // swipes to the pager.
                            if (!newestPage) return@pointerInput
                            detectVerticalDragGestures(
                                onVerticalDrag = { change, dragAmount ->
                                    change.consume()
                                    scope.launch {
                                        // Clamped to [-threshold, 0], so only an upward pull moves
                                        // the card and it stops at the threshold. Release at
                                        // exactly the threshold counts as a hand-off.
                                        pull.snapTo((pull.value + dragAmount).coerceIn(-editThresholdPx, 0f))
                                    }
                                },
                                onDragEnd = {
                                    scope.launch {
                                        if (pull.value <= -editThresholdPx) {
                                            // Captured before the pull resets, so the overlay
                                            // starts from the card's last reported bounds. Setting
                                            // it also flips handedOff, which empties the newest
                                            // page so the card is not drawn twice.
                                            launchedFrom.value = newestCard.value
                                            pull.snapTo(0f)
                                            // The editor opens only after the expansion finishes,
                                            // about EXPAND_MILLIS later.
                                            expansion.animateTo(1f, tween(EXPAND_MILLIS))
                                            onEdit()
                                        } else {
                                            pull.animateTo(0f)
                                        }
                                    }
                                },
                                onDragCancel = { scope.launch { pull.animateTo(0f) } },
                            )
                        },
                    handedOff = launchedFrom.value != null,
                    onNewestCardBounds = { newestCard.value = it },
                )
                // A single revision gets no dots.
                if (state.entries.size > 1) {
                    PageDots(count = state.entries.size, current = pagerState.currentPage)
                }
                EditHelper(visible = pagerState.currentPage == 0, onEdit = onEdit)
            }
        }

        // The handed-off card, moving from its place in the carousel onto the canvas paper.
        val rest = launchedFrom.value
        if (rest != null) {
            val density = LocalDensity.current
            val screenBounds = screen.value
            val topBandPx = with(density) { CANVAS_TOP_BAND.toPx() }
            val bottomBandPx = with(density) { BottomBandHeight.toPx() }
            // Until the newest picture is loaded, the paper uses the default ratio.
            val paperRatio = newestPicture?.let { CanvasAspectRatio(it.width, it.height) }
                ?: CanvasAspectRatio.DEFAULT
            // Settles onto the aspect-fitted paper rectangle the editor's canvas occupies.
            val paperFrame = canvasPaper(screenBounds.size, topBandPx, bottomBandPx, paperRatio)
            // Converts the card's window bounds into this Box's own coordinates. The screen bounds
            // are measured after the bar paddings, so both frames share one origin.
            val carouselFrame = rest.translate(-screenBounds.left, -screenBounds.top)
            // Linear blend of the two frames; at expansion 0.5 every edge sits halfway between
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
                // Until the picture loads, the overlay is a blank white frame.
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

private const val EXPAND_MILLIS = 320

private val CANVAS_TOP_BAND = 56.dp

private val EDIT_PULL = 96.dp

/** The aspect-fitted paper rectangle inside the canvas region between the top and bottom bands. */
private fun canvasPaper(screen: Size, topBandPx: Float, bottomBandPx: Float, ratio: CanvasAspectRatio): Rect {
    val regionWidth = screen.width
    // Clamped so bands taller than the screen leave an empty region. Then fitsWidth is false and
    // the paper collapses to zero size at the top band.
    val regionHeight = (screen.height - topBandPx - bottomBandPx).coerceAtLeast(0f)
    // The ratio is width over height. Example: a region of 1000×1600 at ratio 0.75 needs 1000 /
    // 0.75 ≈ 1333 in height, which fits, so the paper is 1000×1333 at top = band + (1600 − 1333) /
    // 2.
    val fitsWidth = regionWidth / ratio.ratio <= regionHeight
    val width = if (fitsWidth) regionWidth else regionHeight * ratio.ratio
    val height = if (fitsWidth) regionWidth / ratio.ratio else regionHeight
    return Rect(
        offset = Offset((regionWidth - width) / 2f, topBandPx + (regionHeight - height) / 2f),
        size = Size(width, height),
    )
}

@Composable
private fun HistoryHeader(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.common_back),
                tint = NibiColors.textSecondary,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = NibiColors.inkPrimary, style = MaterialTheme.typography.titleMedium)
            if (subtitle != null) {
                Text(subtitle, color = NibiColors.textPrimary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Shown only when removal is offered.
        onRemove?.let { remove ->
            IconButton(onClick = remove) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = stringResource(R.string.history_remove_newest),
                    tint = NibiColors.textSecondary,
                )
            }
        }
    }
}

/**
 * The swipeable roll. While [handedOff], the newest page keeps its space empty for the overlay;
 * [pullOffset] moves the newest card and [onNewestCardBounds] reports where it sits.
 */
@Composable
private fun Carousel(
    state: NoteHistoryUiState,
    pagerState: PagerState,
    pullOffset: () -> Float,
    modifier: Modifier = Modifier,
    handedOff: Boolean,
    onNewestCardBounds: (Rect) -> Unit,
) {
    HorizontalPager(
        state = pagerState,
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) { page ->
        val entry = state.entries.getOrNull(page) ?: return@HorizontalPager
        // Load eagerly only for the current page and its neighbours.
        val showsImage = abs(pagerState.currentPage - page) <= 1
        // The newest image is read locally; older ones go through the historic loader with the
        // auth token.
        val image = if (page == 0) {
            rememberLocalImage(entry.compositePath, maxEdgePx = 1280)
        } else {
            rememberHistoricImage(
                path = entry.compositePath,
                maxEdgePx = 1280,
                authToken = state.imageAuthToken,
                eager = showsImage,
            )
        }
        // The spinner shows only on the current page; other pages with no image fall through.
        val showSpinner = state.imagesLoading && page == pagerState.currentPage && image == null

        // The newest entry keeps its own ratio; older revisions use the default one.
        val newestImage = if (page == 0) image else null
        val newestRatio = newestImage?.let { it.width.toFloat() / it.height.toFloat() }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { if (page == 0) translationY = pullOffset() }
                .onGloballyPositioned { if (page == 0) onNewestCardBounds(it.boundsInWindow()) }
                .background(NibiColors.background, RoundedCornerShape(20.dp))
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // One press state per page, starting at time 0.
            val press = remember { RadialPress(since = 0L) }
            if (handedOff && page == 0) {
                // Keeps the card's space while the overlay holds it.
                Spacer(Modifier.fillMaxSize())
            } else if (showSpinner) {
                CircularProgressIndicator(color = NibiColors.moss)
            } else if (image != null) {
                // Rendered through the editor's canvas with editing disabled.
                DrawingCanvas(
                    page = {
                        DrawingPage(
                            background = image.takeIf { page != 0 },
                            drawing = image.takeIf { page == 0 },
                            renderRevision = 0L,
                        )
                    },
                    mode = DrawMode.PEN,
                    brush = DrawingTool.BLACK_BRUSH,
                    onBrush = {},
                    enabled = false,
                    inkEnabled = false,
                    lockedRing = LockedRingAssets.BlackBrush,
                    onLockedProgress = {},
                    sector = null,
                    selectedStrokeId = null,
                    onToolAction = {},
                    onCloseMode = {},
                    press = press,
                    newestRevisionAspectRatio = newestRatio,
                    modifier = if (newestRatio == null) {
                        // Without a newest ratio, the canvas is sized by the default ratio instead
                        // of filling the card.
                        Modifier.fillMaxWidth().aspectRatio(CanvasAspectRatio.DEFAULT.ratio)
                    } else {
                        Modifier.fillMaxSize()
                    },
                )
            } else {
                Text(
                    text = stringResource(R.string.history_missing_image),
                    color = NibiColors.textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Page indicator, showing at most [MAX_BUBBLES] dots. */
@Composable
private fun PageDots(count: Int, current: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        // Example: with 10 entries, four dots are drawn.
        repeat(count.coerceAtMost(MAX_BUBBLES)) { index ->
            Box(
                Modifier
                    .padding(3.dp)
                    .size(if (index == current) 8.dp else 6.dp)
                    .clip(CircleShape)
                    .background(if (index == current) NibiColors.moss else NibiColors.textSecondary.copy(alpha = 0.30f)),
            )
        }
    }
}

/** The control that opens the editor; shown on the newest page only. */
@Composable
private fun EditHelper(visible: Boolean, onEdit: () -> Unit) {
    // Hidden means no layout space at all, not an invisible placeholder.
    if (!visible) return
    Row(
        modifier = Modifier
            .padding(8.dp)
            .height(NibiTapTarget)
            .clip(RoundedCornerShape(24.dp))
            .background(NibiColors.moss)
            .clickable(onClick = onEdit)
            .padding(horizontal = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            tint = NibiColors.background,
        )
        Text(
            text = stringResource(R.string.history_enter_editor),
            color = NibiColors.background,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

private const val MAX_BUBBLES = 4
