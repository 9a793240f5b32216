/*
 * Shows the home grid of conversation tiles, the "+" menu and each tile's actions, all drawn from
 * the state of a HomeViewModel. HomeScreen collects that state, builds one TileActions bundle from
 * its callbacks and view-model methods, and hands both to HomeGrid, which places one HomeTileCard
 * per placement on pager pages. Moving a tile, resizing it and committing the result go back to
 * the view model through pin, resize and unpin, while resize previews are computed from the
 * current state and held only in local grid state. Screen-level flags (add menu open, note chooser
 * target, tile awaiting removal) live in HomeScreen and decide which overlay is drawn after the
 * main content.
 */
package app.pritanix.feature.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.nibi.NibiCard
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiScreen
import app.pritanix.core.ui.nibi.NibiTextAction
import app.pritanix.core.ui.nibi.NibiWordmark
import app.pritanix.core.ui.nibi.rememberLocalImage
import app.pritanix.domain.home.HOME_COLUMNS
import app.pritanix.domain.home.HOME_ROWS
import app.pritanix.domain.home.TilePlacement
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Home: the conversation grid laid out in pages of [HOME_COLUMNS] x [HOME_ROWS] cells, the "+"
 * menu, and each tile's actions (open, new note, continue, resize, unpin, remove).
 *
 * A new note on a tile with a started draft opens that draft at once through [onNewNoteAt];
 * otherwise [onNewNoteChooser] draws the note-type chooser for it.
 */
@Composable
fun HomeScreen(
    onOpenConversation: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onAddMenuAction: (HomeMenuAction) -> Unit,
    onNewNoteAt: (String) -> Unit,
    onOpenNote: (String) -> Unit,
    onNewNoteChooser: @Composable (NewNoteChooserSlot) -> Unit,
    openAddMenuRequest: Boolean = false,
    onAddMenuRequestConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so the flow is only read while the screen is at least started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Kept as a state object instead of a delegated var so it can be passed to openOrChooseNote; a
    // non-null conversation id here draws the note chooser at the end of this function.
    val choosingFor = remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    // The tile whose removal is being confirmed; while non-null, RemoveDialog is shown for it.
    var removing by remember { mutableStateOf<HomeTile?>(null) }

    // Back on screen: fetch the conversations and relationships again.
    LifecycleResumeEffect(Unit) {
        // Runs on every resume, not only on first composition, so returning from another screen
        // reloads the conversations and the contact flags.
        viewModel.refreshGallery()
        viewModel.refreshContacts()
        // LifecycleResumeEffect requires its block to end in a pause-or-dispose result; this call
        // supplies it.
        HomeScreenPauseOrDispose(this)
    }
    // Keyed on the flag, so the effect reruns only when it changes; reporting it consumed lets the
    // caller reset it to false, and a later true opens the menu again.
    LaunchedEffect(openAddMenuRequest) {
        if (openAddMenuRequest) {
            menuOpen = true
            onAddMenuRequestConsumed()
        }
    }

    // Rebuilt on each recomposition, so the lambdas read the latest state; previewResize asks the
    // state for the layout after a resize without committing it, and only the placements of that
    // result are used.
    val actions = TileActions(
        open = onOpenConversation,
        newNote = { id -> scope.launch { openOrChooseNote(viewModel, id, onNewNoteAt, choosingFor) } },
        continueLatest = onOpenNote,
        remove = { removing = it },
        resizeFrom = viewModel::resize,
        unpin = viewModel::unpin,
        previewResize = { id, size, column, row, page -> state.resized(id, size, column, row, page).second.placements },
        pinned = state.layout.pins.keys,
    )

    NibiScreen(modifier = modifier) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                NibiWordmark(Modifier.weight(1f).height(28.dp))
                IconButton(onClick = { menuOpen = true }) {
                    Icon(NibiIcons.plus, stringResource(R.string.common_fab_add), tint = NibiColors.textPrimary)
                }
                IconButton(onClick = onOpenSettings) {
                    Icon(NibiIcons.user, stringResource(R.string.home_settings), tint = NibiColors.textPrimary)
                }
            }
            // A conversation load error is shown above the grid and does not hide it.
            state.conversationError?.let { Text(it.asString(), color = NibiColors.danger) }
            val tiles = state.tiles
            // The empty message waits until conversations have loaded; before that, an empty list
            // still goes to the grid, so the message does not flash during loading.
            if (state.conversationsLoaded && tiles.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.home_empty_title), style = MaterialTheme.typography.headlineSmall, color = NibiColors.textPrimary)
                    Text(stringResource(R.string.home_empty_body), color = NibiColors.textSecondary)
                    NibiTextAction(stringResource(R.string.home_add_people), { onAddMenuAction(HomeMenuAction.ADD) })
                }
            } else {
                // A dropped tile is committed through the view model's pin with its id, page,
                // column and row.
                HomeGrid(tiles, state.placements, actions, viewModel::pin)
            }
        }
        // The menu's entries depend on whether a partner exists and on pending partner or friend
        // requests, and picking one closes the menu before the action is passed on.
        if (menuOpen) {
            AddMenu(
                entries = homeMenuEntries(state.partnerUserId != null, state.hasPartnerProposal, state.hasFriendRequest),
                onPick = { action ->
                    menuOpen = false
                    onAddMenuAction(action)
                },
                onDismiss = { menuOpen = false },
            )
        }
    }

    // Drawn outside NibiScreen so the chooser can overlay the whole screen; dismissing it clears
    // the target id.
    choosingFor.value?.let { id ->
        onNewNoteChooser(NewNoteChooserSlot(id, visible = true, bottomOffset = 24.dp, onDismiss = { choosingFor.value = null }))
    }
    // The dialog clears the pending tile itself when confirmed, cancelled or dismissed.
    removing?.let { tile -> RemoveDialog(tile, viewModel, onDone = { removing = null }) }
}

/**
 * The pages of tiles, each tile at its settled cell and size. A tile carried and dropped is pinned
 * through [onPin] at the cell its top-left corner lands nearest; the tile being edited shows a
 * resize grip at each corner, and while one is dragged the grid shows the previewed layout with
 * the tile still at its grabbed placement and an outline of its new span.
 */
@Composable
private fun HomeGrid(
    tiles: List<HomeTile>,
    placements: List<TilePlacement>,
    actions: TileActions,
    onPin: (String, Int, Int, Int) -> Unit,
) {
    // Placements whose id has no tile in this map are skipped when drawing.
    val byId = tiles.associateBy { it.conversationId }
    // Id of the tile showing resize grips; set from the tile menu's resize item and changed by the
    // resize handler.
    val editing = remember { mutableStateOf<String?>(null) }
    // Layout computed during a resize drag; null when no resize is in progress, in which case the
    // committed placements are shown.
    val preview = remember { mutableStateOf<List<TilePlacement>?>(null) }
    // The resized tile's placement as it was grabbed; it replaces that tile's entry in the preview
    // so the tile stays put while the others move.
    val grabbed = remember { mutableStateOf<TilePlacement?>(null) }
    // Id of the tile being resized, used to find its proposed span in the preview for the outline.
    val resizing = remember { mutableStateOf<String?>(null) }
    // For example, if the preview moves tile A to column 2 but A's grabbed placement is column 0,
    // A is drawn at column 0 and every other tile at its previewed spot.
    val shown = (preview.value ?: placements).map { spot -> grabbed.value?.takeIf { it.id == spot.id } ?: spot }
    // Page count is the highest used page plus one: placements on pages 0 and 2 give three pages,
    // and no placements give one.
    val pages = (shown.maxOfOrNull { it.page } ?: 0) + 1
    val pagerState = rememberPagerState { pages }
    HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Each page is split evenly into HOME_COLUMNS by HOME_ROWS cells, so one cell's size
            // comes from the page's size.
            val cellWidth = maxWidth / HOME_COLUMNS
            val cellHeight = maxHeight / HOME_ROWS
            val density = LocalDensity.current
            // Cell size in pixels, because drag offsets arrive in pixels.
            val cell = with(density) { Size(cellWidth.toPx(), cellHeight.toPx()) }
            val gap = with(density) { TILE_GAP.toPx() }
            shown.filter { it.page == page }.forEach { placed ->
                val tile = byId[placed.id] ?: return@forEach
                // Keyed by id so each card's remembered state (menu, carry offset, animation)
                // stays with its conversation when the list order changes.
                key(placed.id) {
                    HomeTileCard(
                        tile = tile,
                        actions = actions,
                        onResize = { editing.value = placed.id },
                        onDrop = { offset ->
                            onPin(
                                placed.id,
                                page,
                                (placed.column + (offset.x / cell.width).roundToInt()).coerceIn(0, HOME_COLUMNS - 1),
                                (placed.row + (offset.y / cell.height).roundToInt()).coerceIn(0, HOME_ROWS - 1),
                            )
                        },
                        modifier = Modifier
                            .offset(cellWidth * placed.column, cellHeight * placed.row)
                            .size(cellWidth * placed.size.columns, cellHeight * placed.size.rows)
                            .padding(TILE_GAP / 2),
                    )
                    // Only the tile being edited gets grips.
                    if (editing.value == placed.id) {
                        // The handler below is remembered across recompositions, so it reads the
                        // tile's current placement through this state rather than the one captured
                        // when it was built.
                        val latest = rememberUpdatedState(placed)
                        // Each pair flags the right and bottom edges: (0,0) is the top-left
                        // corner, (1,0) top-right, (0,1) bottom-left and (1,1) bottom-right.
                        listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1).forEach { (right, bottom) ->
                            val handler = remember(cell, page) {
                                ResizeTileHandler(
                                    right, bottom,
                                    onResizePreview = { id, span ->
                                        preview.value = actions.previewResize(id, span.size, span.column, span.row, page)
                                    },
                                    onEditing = { editing.value = it },
                                    actions, page,
                                    onResizeEnd = { preview.value = null },
                                    latest, grabbed, resizing, cell.width - gap, gap, cell.height - gap,
                                )
                            }
                            // The formula places the grip inside the padded tile: with right = 0
                            // its left edge sits at the tile's inner left edge, and with right = 1
                            // its right edge sits at column + columns cells minus half a gap; rows
                            // work the same way with bottom.
                            ResizeGrip(
                                Modifier
                                    // Inside the tile's corner.
                                    .offset(
                                        cellWidth * placed.column + TILE_GAP / 2 +
                                            (cellWidth * placed.size.columns - TILE_GAP - GRIP_SIZE) * right,
                                        cellHeight * placed.row + TILE_GAP / 2 +
                                            (cellHeight * placed.size.rows - TILE_GAP - GRIP_SIZE) * bottom,
                                    )
                                    .pointerInput(handler, handler),
                            )
                        }
                    }
                }
            }
            // The outline is drawn only on the page where the preview puts the resized tile, with
            // the same corner radius as the tile cards.
            preview.value?.firstOrNull { it.id == resizing.value && it.page == page }?.let { span ->
                Box(
                    Modifier
                        .offset(cellWidth * span.column, cellHeight * span.row)
                        .size(cellWidth * span.size.columns, cellHeight * span.size.rows)
                        .padding(TILE_GAP / 2)
                        .border(2.dp, NibiColors.partner, RoundedCornerShape(20.dp)),
                )
            }
        }
    }
}

/** A tile corner's resize grip: a solid dot that a drag pulls. */
@Composable
private fun ResizeGrip(modifier: Modifier) {
    // Read here because stringResource must be called in a composable, not inside the semantics
    // block.
    val label = stringResource(R.string.home_resize)
    Box(
        modifier
            .size(GRIP_SIZE)
            .background(NibiColors.partner, CircleShape)
            .semantics { contentDescription = label },
    )
}

/**
 * One tile: its newest picture under the conversation's title. A tap opens it, a vertical drag
 * moves it with the finger until it springs back, and a hold opens its menu; moving on from the
 * hold carries the tile and [onDrop] gets how far it was carried.
 */
@Composable
private fun HomeTileCard(
    tile: HomeTile,
    actions: TileActions,
    onResize: () -> Unit,
    onDrop: (Offset) -> Unit,
    modifier: Modifier,
) {
    // Opened both by the hold gesture and by the accessibility long-click action.
    val menu = remember { mutableStateOf(false) }
    val id = tile.conversationId
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Vertical follow offset of the drag: follow snaps it to the finger's total and release resets
    // it.
    val followed = remember { Animatable(0f) }
    // Null while the tile is not carried; lift sets it to zero, each carry move to the total so
    // far, and drop clears it before reporting.
    var carried by remember { mutableStateOf<Offset?>(null) }
    // The pointer input below is keyed only on the id, so its gesture loop survives
    // recompositions; going through this state, it still calls the newest callbacks, for instance
    // an onDrop that captures the tile's updated placement after a pin.
    val gesture = rememberUpdatedState(
        TileGesture(
            open = { actions.open(id) },
            follow = { y -> scope.launch { snapOffset(followed, y) } },
            release = { scope.launch { resetOffset(followed) } },
            lift = { carried = Offset.Zero },
            carry = { carried = it },
            drop = { offset ->
                carried = null
                onDrop(offset)
            },
        ),
    )
    // A carried tile is raised above its siblings so it draws over the tiles it passes.
    Box(
        modifier
            .zIndex(if (carried != null) 1f else 0f)
            .pointerInput(id) { awaitEachGesture { galleryTileGesture(gesture, haptics, menu) } }
            // The tap and the hold as actions too, for accessibility services.
            .semantics(mergeDescendants = true) {
                // Returning true marks the action as handled.
                onClick { actions.open(id); true }
                onLongClick { menu.value = true; true }
            }
            .graphicsLayer {
                // The carry moves the tile both ways while the follow offset adds only vertically;
                // both are applied in the graphics layer, so layout and the cell the tile occupies
                // do not change.
                translationX = carried?.x ?: 0f
                translationY = (carried?.y ?: 0f) + followed.value
            }
            .clip(RoundedCornerShape(20.dp))
            .background(if (tile.isPartner) NibiColors.partnerSoft else NibiColors.surface),
    ) {
        // With no image available, only the background colour fills the tile.
        rememberLocalImage(tile.previewPath, 512)?.let {
            Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(NibiColors.scrim).padding(8.dp)) {
            Text(tile.conversation.title, color = NibiColors.textPrimary, style = MaterialTheme.typography.titleSmall, maxLines = 1)
            // The first matching case wins: an inaccessible partner tile, for example, says it is
            // unavailable rather than showing the partner badge.
            val status = when {
                tile.conversation.inaccessible -> stringResource(R.string.home_no_longer_available)
                tile.drawingName != null -> stringResource(R.string.home_drawing_now)
                tile.latest == null && tile.pending == null -> stringResource(R.string.home_no_notes)
                tile.isPartner -> stringResource(R.string.home_partner_badge)
                else -> null
            }
            status?.let { Text(it, color = NibiColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
            // An inaccessible conversation offers no note actions.
            if (!tile.conversation.inaccessible) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    NibiTextAction(stringResource(R.string.home_new_note_action), { actions.newNote(id) })
                    tile.continueNoteId?.let { noteId ->
                        NibiTextAction(stringResource(R.string.home_continue_action), { actions.continueLatest(noteId) })
                    }
                }
            }
        }
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            DropdownMenuItem(text = { Text(stringResource(R.string.home_resize)) }, onClick = {
                menu.value = false
                onResize()
            })
            // Unpin is offered only for tiles that are pinned.
            if (id in actions.pinned) {
                DropdownMenuItem(text = { Text(stringResource(R.string.home_unpin)) }, onClick = {
                    menu.value = false
                    actions.unpin(id)
                })
            }
            // Checked in the same order as RemoveDialog's branches, so the menu label matches the
            // dialog it opens.
            val removeLabel = when {
                tile.conversation.inaccessible -> R.string.home_remove_from_home
                tile.conversation.isGroup -> R.string.home_leave_group
                else -> R.string.home_delete_chat
            }
            DropdownMenuItem(text = { Text(stringResource(removeLabel)) }, onClick = {
                menu.value = false
                actions.remove(tile)
            })
        }
    }
}

/** The "+" menu: each entry with its helper line and attention marker. */
@Composable
private fun AddMenu(entries: List<HomeMenuEntry>, onPick: (HomeMenuAction) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { NibiTextAction(stringResource(R.string.common_close), onDismiss) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each card reports its entry's action; closing the menu is left to the caller's
                // onPick.
                entries.forEach { entry ->
                    NibiCard(Modifier.fillMaxWidth(), onClick = { onPick(entry.action) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(stringResource(entry.title), color = NibiColors.textPrimary, style = MaterialTheme.typography.titleSmall)
                            Text(stringResource(entry.helper), color = NibiColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                            // When both markers apply, only the partner request marker is shown.
                            when {
                                entry.partnerAttention -> R.string.home_partner_request_dot
                                entry.friendAttention -> R.string.home_friend_request_dot
                                else -> null
                            }?.let { Text(stringResource(it), color = NibiColors.partner, style = MaterialTheme.typography.labelMedium) }
                        }
                    }
                }
            }
        },
    )
}

/** Confirms leaving a group, deleting a chat, or removing an unreachable one from home. */
@Composable
private fun RemoveDialog(tile: HomeTile, viewModel: HomeViewModel, onDone: () -> Unit) {
    val id = tile.conversationId
    // The same precedence as the tile menu's remove label: inaccessible first, then group, then a
    // plain chat.
    val (title, body, confirm) = when {
        tile.conversation.inaccessible -> Triple(R.string.home_remove_title, R.string.home_remove_body, R.string.home_remove_confirm)
        tile.conversation.isGroup -> Triple(R.string.home_leave_title, R.string.home_leave_body, R.string.home_leave_confirm)
        else -> Triple(R.string.home_delete_title, R.string.home_delete_body, R.string.common_delete)
    }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(body)) },
        confirmButton = {
            NibiTextAction(stringResource(confirm), {
                // The dialog is closed before the action runs, so a slow or failing call does not
                // keep it open.
                onDone()
                when {
                    tile.conversation.inaccessible -> viewModel.removeInaccessibleConversation(id)
                    tile.conversation.isGroup -> viewModel.leaveGroup(id)
                    else -> viewModel.deleteConversation(id)
                }
            })
        },
        dismissButton = { NibiTextAction(stringResource(R.string.common_cancel), onDone) },
    )
}

/** The space between two tiles. */
private val TILE_GAP = 12.dp

/** A resize grip's diameter. */
private val GRIP_SIZE = 28.dp
