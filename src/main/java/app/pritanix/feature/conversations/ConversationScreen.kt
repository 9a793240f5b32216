/*
 * Shows one conversation by combining two view models. ConversationViewModel supplies the notes,
 * previews, selection, live drawings and delete state. ConversationMenuViewModel supplies the menu
 * rows, mute flag, fallback title and a closed flag. Both are loaded whenever conversationId
 * changes. Remembered local flags decide which overlay is showing: the menu panel, the new-note
 * chooser (drawn through the onNewChooser slot), a menu confirmation or the delete confirmation.
 * Taps leave the screen either as view model calls or as the navigation callbacks.
 */
package app.pritanix.feature.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.UiText
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiScreen
import app.pritanix.core.ui.nibi.NibiTextAction
import app.pritanix.core.ui.nibi.NibiTopBar
import kotlinx.coroutines.launch

/**
 * One conversation: its notes newest first in two columns, the live drawings, the new-note
 * chooser, selection with delete, and the conversation menu. [initialShowNewest] pins the thread
 * to its newest note once, then [onInitialShowNewestConsumed] runs.
 */
@Composable
fun ConversationScreen(
    conversationId: String,
    onOpenNote: (String) -> Unit,
    onNewNoteAt: (String) -> Unit,
    onOpenGroupDetails: (String) -> Unit,
    onOpenNoteHistory: (noteId: String, revisionId: String?) -> Unit,
    onBack: () -> Unit,
    initialShowNewest: Boolean = false,
    onInitialShowNewestConsumed: () -> Unit = {},
    onNewChooser: @Composable (NewNoteChooserSlot) -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: ConversationViewModel = hiltViewModel(),
    menuViewModel: ConversationMenuViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val menu by menuViewModel.uiState.collectAsStateWithLifecycle()
    // The scope is used only to run the hasStartedDraft check from the new-note button.
    val scope = rememberCoroutineScope()
    // The grid state is hoisted so the show-newest effect below can scroll the grid.
    val gridState = rememberLazyGridState()
    // These overlay flags use plain remember, not rememberSaveable, so they reset if the activity
    // is recreated.
    var chooserVisible by remember { mutableStateOf(false) }
    var menuVisible by remember { mutableStateOf(false) }
    // Holds the menu row waiting for confirmation; null means no menu dialog is open.
    var confirming by remember { mutableStateOf<ConversationMenuRow?>(null) }
    var confirmingDelete by remember { mutableStateOf(false) }
    // Re-sorted on every recomposition, newest updatedAt first, so index 0 is the most recently
    // updated note. sortedByDescending is stable, so notes with equal timestamps keep the view
    // model's order. This sorted copy, not state.notes, feeds both the grid and the scroll effect.
    val notes = state.notes.sortedByDescending { it.updatedAt }

    // Keyed on conversationId, so switching conversations reloads both view models in one effect.
    LaunchedEffect(conversationId) {
        viewModel.load(conversationId)
        menuViewModel.load(conversationId)
    }
    // resumed() runs on every ON_RESUME, including the first one; nothing happens on pause.
    LifecycleResumeEffect(Unit) {
        viewModel.resumed()
        onPauseOrDispose {}
    }
    // Keyed on the flag and the first note's id, so the effect runs again when notes first arrive
    // or the newest note changes. With an empty list it waits. Item 0 is the top of the grid,
    // which is the in-progress banner when one is shown. If the caller clears the flag, the
    // restarted effect does nothing.
    LaunchedEffect(initialShowNewest, notes.firstOrNull()?.noteId) {
        if (initialShowNewest && notes.isNotEmpty()) {
            gridState.scrollToItem(0)
            onInitialShowNewestConsumed()
        }
    }
    // A committed removal or leave closes the thread.
    LaunchedEffect(menu.closed) { if (menu.closed) onBack() }

    NibiScreen(modifier = modifier, padding = PaddingValues(horizontal = 12.dp)) {
        Column(Modifier.fillMaxSize()) {
            // The title is the selection count while selecting. Otherwise it falls back from the
            // conversation title to the menu's title and then to a fixed string. While selecting,
            // back clears the selection instead of leaving the screen.
            NibiTopBar(
                title = if (state.selecting) {
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument.
                    pluralStringResource(R.plurals.conversation_selected, state.selection.size, state.selection.size)
                } else {
                    state.conversation?.title ?: menu.title ?: stringResource(R.string.conversation_fallback_title)
                },
                onBack = if (state.selecting) viewModel::clearSelection else onBack,
                actions = {
                    if (state.selecting) {
                        // The trash icon only opens the delete confirmation, and it is disabled
                        // while a delete is running.
                        IconButton(onClick = { confirmingDelete = true }, enabled = !state.deleting) {
                            Icon(NibiIcons.trash2, stringResource(R.string.conversation_delete_selected), tint = NibiColors.danger)
                        }
                    } else {
                        IconButton(onClick = { menuVisible = true }) {
                            Icon(NibiIcons.ellipsis, stringResource(R.string.conversation_menu), tint = NibiColors.textPrimary)
                        }
                    }
                },
            )
            (state.error ?: menu.error)?.let { error ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The conversation error takes precedence over the menu error when both exist.
                    Text(error.asString(), color = NibiColors.danger, modifier = Modifier.weight(1f))
                    // Close dismisses the error in both view models, since either one may have
                    // supplied the shown message.
                    NibiTextAction(stringResource(R.string.common_close), {
                        viewModel.dismissError()
                        menuViewModel.dismissError()
                    })
                }
            }
            // One banner row is shown per live drawing, and Join opens that drawing's note.
            state.drawingNow.forEach { live ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.conversation_drawing_now), color = NibiColors.partner, modifier = Modifier.weight(1f))
                    NibiTextAction(stringResource(R.string.conversation_join), { onOpenNote(live.noteId) })
                }
            }
            // The empty message appears only once loading is done, with no notes and no unsent new
            // note. The grid below is still laid out.
            if (!state.loading && notes.isEmpty() && state.newNoteInProgress == null) {
                Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.conversation_empty_title), style = MaterialTheme.typography.headlineSmall, color = NibiColors.textPrimary)
                    Text(stringResource(R.string.conversation_empty_body), color = NibiColors.textSecondary)
                }
            }
            // The grid has two fixed columns. weight(1f) gives it the height left between the top
            // rows and the new-note button.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                state = gridState,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An unsent new note spans a full line and comes before the notes. Its label
                // prefers failure, then posting, then in progress, and tapping it reopens the
                // new-note flow.
                state.newNoteInProgress?.let { progress ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        NibiTextAction(
                            text = stringResource(
                                when {
                                    progress.failure != null -> R.string.conversation_post_failed
                                    progress.posting -> R.string.conversation_posting
                                    else -> R.string.conversation_in_progress
                                },
                            ),
                            onClick = { onNewNoteAt(conversationId) },
                        )
                    }
                }
                // Items are keyed by noteId so cards keep their state when the sort order changes.
                // Because the banner takes a whole line, note index 0 lands in the left column, 1
                // in the right, 2 in the left, and so on.
                itemsIndexed(notes, key = { _, note -> note.noteId }) { index, note ->
                    val inProgress = state.notesInProgress[note.noteId]
                    // posting is true if the in-progress entry is posting or any pending count is
                    // above zero; for example, a pending count of 2 gives true. A note with no
                    // current revision counts as new. now is read at composition time, so relative
                    // times only refresh when the screen recomposes.
                    NoteCard(
                        state = NoteCardState(
                            note = note,
                            preview = state.previews[note.noteId],
                            inProgress = inProgress,
                            posting = inProgress?.posting == true || (state.pendingByNote[note.noteId] ?: 0) > 0,
                            failed = inProgress?.failure != null,
                            isNew = note.currentRevisionId == null,
                            contributors = state.contributors[note.noteId].orEmpty(),
                            selecting = state.selecting,
                            selected = note.noteId in state.selection,
                        ),
                        column = if (index % 2 == 0) GridColumn.LEFT else GridColumn.RIGHT,
                        now = System.currentTimeMillis(),
                        onOpen = { onOpenNote(note.noteId) },
                        onToggleSelected = { viewModel.toggleSelection(note.noteId) },
                        onOpenHistory = { revisionId -> onOpenNoteHistory(note.noteId, revisionId) },
                    )
                }
            }
            // The new-note button is hidden while selecting.
            if (!state.selecting) {
                // The draft check runs in a coroutine. If a draft exists, onNewNoteAt opens it
                // directly; otherwise the chooser flag is set.
                NibiPrimaryButton(
                    text = stringResource(R.string.conversation_new_note),
                    onClick = {
                        scope.launch {
                            // A started draft reopens directly; otherwise the chooser picks the kind.
                            if (viewModel.hasStartedDraft(conversationId)) onNewNoteAt(conversationId) else chooserVisible = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    icon = NibiIcons.plus,
                )
            }
        }
        // The menu panel is drawn in a Box the size of the screen, laid over the Column.
        Box(Modifier.matchParentSize()) {
            ConversationMenuPanel(
                visible = menuVisible,
                rows = menu.rows,
                muted = menu.muted,
                onMutedChange = menuViewModel::setMuted,
                onRow = { row ->
                    menuVisible = false
                    when (row) {
                        // Every row tap closes the panel first. MUTE does nothing here because the
                        // mute switch goes through onMutedChange. Rows not listed here become a
                        // pending confirmation.
                        ConversationMenuRow.MUTE -> Unit
                        ConversationMenuRow.VIEW_MEMBERS -> onOpenGroupDetails(conversationId)
                        ConversationMenuRow.PROPOSE_PARTNER -> menuViewModel.proposePartner()
                        // Tapping the proposal-sent row cancels the proposal.
                        ConversationMenuRow.PROPOSAL_SENT -> menuViewModel.cancelProposal()
                        else -> confirming = row
                    }
                },
                onDismiss = { menuVisible = false },
            )
        }
    }

    // The chooser is composed by the caller's slot, outside NibiScreen, using this screen's
    // chooserVisible flag and a 72 dp bottom offset.
    onNewChooser(
        NewNoteChooserSlot(
            conversationId = conversationId,
            visible = chooserVisible,
            bottomOffset = 72.dp,
            attached = true,
            onDismiss = { chooserVisible = false },
        ),
    )

    // REMOVE_PARTNER reuses its menu label as the dialog title. Any row other than the two
    // removals gets the leave-group text, and the confirm action below follows the same three-way
    // split.
    confirming?.let { row ->
        val (title, body, confirm) = when (row) {
            ConversationMenuRow.REMOVE_FRIEND -> Triple(
                R.string.conversation_remove_friend_title,
                R.string.conversation_remove_friend_body,
                R.string.conversation_menu_remove_friend,
            )
            ConversationMenuRow.REMOVE_PARTNER -> Triple(
                R.string.conversation_menu_remove_partner,
                R.string.conversation_remove_partner_body,
                R.string.conversation_menu_remove_partner,
            )
            else -> Triple(R.string.group_leave_title, R.string.group_leave_body, R.string.group_leave)
        }
        // Dismissing clears confirming, so the dialog leaves composition on the next frame.
        ConfirmDialog(UiText.Res(title), UiText.Res(body), UiText.Res(confirm), onDismiss = { confirming = null }) {
            when (row) {
                ConversationMenuRow.REMOVE_FRIEND -> menuViewModel.removeFriend()
                ConversationMenuRow.REMOVE_PARTNER -> menuViewModel.removePartner()
                else -> menuViewModel.leaveGroup()
            }
        }
    }
    if (confirmingDelete) {
        // The title, body and confirm label are derived from the view model's current delete plan.
        val copy = deleteCopy(state.deletePlan)
        ConfirmDialog(copy.title, copy.body, copy.confirmLabel, onDismiss = { confirmingDelete = false }) {
            // Only deleteSelected runs; the confirmingDelete flag is reset through onDismiss
            // inside ConfirmDialog.
            viewModel.deleteSelected()
        }
    }
}

/** A yes/no dialog; [onConfirm] runs after it closes. */
@Composable
private fun ConfirmDialog(title: UiText, body: UiText, confirm: UiText, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title.asString()) },
        text = { Text(body.asString()) },
        confirmButton = {
            NibiTextAction(confirm.asString(), {
                // onDismiss runs before onConfirm in the same click, so the caller's flag is
                // cleared before the action starts. Cancel or an outside tap only calls onDismiss.
                onDismiss()
                onConfirm()
            })
        },
        dismissButton = { NibiTextAction(stringResource(R.string.common_cancel), onDismiss) },
    )
}
