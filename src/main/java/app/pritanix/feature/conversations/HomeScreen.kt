package app.pritanix.feature.conversations

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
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
import app.pritanix.domain.home.TileSize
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
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val choosingFor = remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<HomeTile?>(null) }

    // Back on screen: fetch the conversations and relationships again.
    LifecycleResumeEffect(Unit) {
        viewModel.refreshGallery()
        viewModel.refreshContacts()
        HomeScreenPauseOrDispose(this)
    }
    LaunchedEffect(openAddMenuRequest) {
        if (openAddMenuRequest) {
            menuOpen = true
            onAddMenuRequestConsumed()
        }
    }

    val actions = TileActions(
        open = onOpenConversation,
        newNote = { id -> scope.launch { openOrChooseNote(viewModel, id, onNewNoteAt, choosingFor) } },
        continueLatest = onOpenNote,
        remove = { removing = it },
        resizeFrom = viewModel::resize,
        unpin = viewModel::unpin,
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
            state.conversationError?.let { Text(it.asString(), color = NibiColors.danger) }
            val tiles = state.tiles
            if (state.conversationsLoaded && tiles.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.home_empty_title), style = MaterialTheme.typography.headlineSmall, color = NibiColors.textPrimary)
                    Text(stringResource(R.string.home_empty_body), color = NibiColors.textSecondary)
                    NibiTextAction(stringResource(R.string.home_add_people), { onAddMenuAction(HomeMenuAction.ADD) })
                }
            } else {
                HomeGrid(tiles, state.placements, actions)
            }
        }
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

    choosingFor.value?.let { id ->
        onNewNoteChooser(NewNoteChooserSlot(id, visible = true, bottomOffset = 24.dp, onDismiss = { choosingFor.value = null }))
    }
    removing?.let { tile -> RemoveDialog(tile, viewModel, onDone = { removing = null }) }
}

/** The pages of tiles, each tile at its settled cell and size. */
@Composable
private fun HomeGrid(tiles: List<HomeTile>, placements: List<TilePlacement>, actions: TileActions) {
    val byId = tiles.associateBy { it.conversationId }
    val pages = (placements.maxOfOrNull { it.page } ?: 0) + 1
    val pagerState = rememberPagerState { pages }
    HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val cellWidth = maxWidth / HOME_COLUMNS
            val cellHeight = maxHeight / HOME_ROWS
            placements.filter { it.page == page }.forEach { placed ->
                val tile = byId[placed.id] ?: return@forEach
                HomeTileCard(
                    tile = tile,
                    placed = placed,
                    actions = actions,
                    modifier = Modifier
                        .offset(cellWidth * placed.column, cellHeight * placed.row)
                        .size(cellWidth * placed.size.columns, cellHeight * placed.size.rows)
                        .padding(6.dp),
                )
            }
        }
    }
}

/** One tile: its newest picture under the conversation's title, with a long-press menu. */
@Composable
private fun HomeTileCard(tile: HomeTile, placed: TilePlacement, actions: TileActions, modifier: Modifier) {
    var menu by remember { mutableStateOf(false) }
    val id = tile.conversationId
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (tile.isPartner) NibiColors.partnerSoft else NibiColors.surface)
            .combinedClickable(onLongClick = { menu = true }) { actions.open(id) },
    ) {
        rememberLocalImage(tile.previewPath, 512)?.let {
            Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(NibiColors.scrim).padding(8.dp)) {
            Text(tile.conversation.title, color = NibiColors.textPrimary, style = MaterialTheme.typography.titleSmall, maxLines = 1)
            val status = when {
                tile.conversation.inaccessible -> stringResource(R.string.home_no_longer_available)
                tile.drawingName != null -> stringResource(R.string.home_drawing_now)
                tile.latest == null && tile.pending == null -> stringResource(R.string.home_no_notes)
                tile.isPartner -> stringResource(R.string.home_partner_badge)
                else -> null
            }
            status?.let { Text(it, color = NibiColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
            if (!tile.conversation.inaccessible) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    NibiTextAction(stringResource(R.string.home_new_note_action), { actions.newNote(id) })
                    tile.continueNoteId?.let { noteId ->
                        NibiTextAction(stringResource(R.string.home_continue_action), { actions.continueLatest(noteId) })
                    }
                }
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            TileSize.entries.filter { it != placed.size }.forEach { size ->
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.home_resize) + " " + size.label) },
                    onClick = {
                        menu = false
                        actions.resizeFrom(id, size, placed.column, placed.row, placed.page)
                    },
                )
            }
            if (id in actions.pinned) {
                DropdownMenuItem(text = { Text(stringResource(R.string.home_unpin)) }, onClick = {
                    menu = false
                    actions.unpin(id)
                })
            }
            val removeLabel = when {
                tile.conversation.inaccessible -> R.string.home_remove_from_home
                tile.conversation.isGroup -> R.string.home_leave_group
                else -> R.string.home_delete_chat
            }
            DropdownMenuItem(text = { Text(stringResource(removeLabel)) }, onClick = {
                menu = false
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
                entries.forEach { entry ->
                    NibiCard(Modifier.fillMaxWidth(), onClick = { onPick(entry.action) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(stringResource(entry.title), color = NibiColors.textPrimary, style = MaterialTheme.typography.titleSmall)
                            Text(stringResource(entry.helper), color = NibiColors.textSecondary, style = MaterialTheme.typography.bodySmall)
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
