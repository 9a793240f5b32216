/*
 * Lays out group details as one LazyColumn driven by GroupViewModel's state. The rename,
 * add-member, removed-member and invite-link sections appear only when canManage is true, while
 * the members list and Leave are shown to everyone. Each member's options come from memberOptions,
 * using whether the row is the current user, both roles, and the contact and pending sets.
 * Transfer, remove and leave pass through a confirm dialog held in local confirming state; the
 * other options call the view model at once. The view model's left flag is turned into the
 * onConversationLeft callback.
 */
package app.pritanix.feature.conversations

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.nibi.NibiAvatar
import app.pritanix.core.ui.nibi.NibiDangerButton
import app.pritanix.core.ui.nibi.NibiScreen
import app.pritanix.core.ui.nibi.NibiSectionHeader
import app.pritanix.core.ui.nibi.NibiSecondaryButton
import app.pritanix.core.ui.nibi.NibiTextAction
import app.pritanix.core.ui.nibi.NibiTextField
import app.pritanix.core.ui.nibi.NibiTopBar
import app.pritanix.core.ui.nibi.rememberLocalImage
import app.pritanix.domain.conversation.GroupRole
import app.pritanix.domain.group.GroupMember

/**
 * Group details for [conversationId]: rename, members and their roles, adding contacts,
 * removed members, invite links, and leaving. [onConversationLeft] runs once the group is left.
 */
@Composable
fun GroupScreen(
    conversationId: String,
    onBack: () -> Unit,
    onConversationLeft: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: GroupViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Holds the action waiting for confirmation; null means no dialog.
    var confirming by remember { mutableStateOf<MemberConfirmation?>(null) }
    // Keyed on the loaded name, so the field resets to the stored name whenever state.detail?.name
    // changes, dropping unsaved edits. It starts as empty text while detail is null.
    var name by rememberSaveable(state.detail?.name) { mutableStateOf(state.detail?.name.orEmpty()) }

    // Loading restarts whenever conversationId changes.
    LaunchedEffect(conversationId) { viewModel.load(conversationId) }
    // Fires once left turns true; a false value does nothing.
    LaunchedEffect(state.left) { if (state.left) onConversationLeft() }

    NibiScreen(modifier = modifier) {
        LazyColumn(Modifier.fillMaxSize()) {
            // The title shows a generic heading until detail has loaded.
            item { NibiTopBar(title = state.detail?.name ?: stringResource(R.string.group_options), onBack = onBack) }
            // The loading text appears only while there is no detail yet, so a reload with detail
            // present keeps showing the content.
            if (state.loading && state.detail == null) {
                item { Text(stringResource(R.string.group_loading), color = NibiColors.textSecondary) }
            }
            state.error?.let { error ->
                item { Text(error.asString(), color = NibiColors.danger, modifier = Modifier.padding(vertical = 8.dp)) }
            }
            if (state.canManage) {
                item {
                    NibiSectionHeader(stringResource(R.string.group_rename))
                    NibiTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = stringResource(R.string.group_name),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Save needs the screen not busy, a non-blank name, and a trimmed name that
                    // differs from the current one. For example, with the current name Team,
                    // typing " Team " trims to Team and leaves Save disabled. rename receives the
                    // untrimmed text.
                    NibiTextAction(
                        text = stringResource(R.string.common_save),
                        onClick = { viewModel.rename(name) },
                        enabled = !state.busy && name.isNotBlank() && name.trim() != state.detail?.name,
                    )
                }
            }
            item {
                // The member count is passed twice: once for the plural form and once as the
                // format argument.
                NibiSectionHeader(
                    stringResource(R.string.group_members_title),
                    supporting = pluralStringResource(R.plurals.conversation_members, state.members.size, state.members.size),
                )
            }
            // Members are keyed by userId, and their order comes from orderedMembers. myRole is
            // null until detail has loaded, and memberOptions gets that null as-is.
            items(orderedMembers(state.members, state.currentUserId), key = { it.userId }) { member ->
                MemberRow(
                    member = member,
                    avatarPath = state.avatars[member.userId],
                    options = memberOptions(
                        isSelf = member.userId == state.currentUserId,
                        myRole = state.detail?.myRole,
                        memberRole = member.role,
                        connected = member.userId in state.contactIds,
                        requested = member.userId in state.pendingIds,
                    ),
                    onOption = { option ->
                        when (option) {
                            // MAKE_ADMIN, MAKE_MEMBER and ADD_FRIEND call the view model
                            // immediately. TRANSFER_OWNERSHIP and REMOVE only store a pending
                            // confirmation that captures the member.
                            MemberOption.MAKE_ADMIN -> viewModel.makeAdmin(member.userId)
                            MemberOption.MAKE_MEMBER -> viewModel.makeMember(member.userId)
                            MemberOption.ADD_FRIEND -> viewModel.addFriend(member.userId)
                            MemberOption.TRANSFER_OWNERSHIP -> confirming = MemberConfirmation.Transfer(member)
                            MemberOption.REMOVE -> confirming = MemberConfirmation.Remove(member)
                        }
                    },
                )
            }
            if (state.canManage) {
                item { NibiSectionHeader(stringResource(R.string.group_add_members)) }
                // The add header is always shown to managers, with a message in place of the list
                // when addable is empty.
                if (state.addable.isEmpty()) {
                    item { Text(stringResource(R.string.group_everyone_here), color = NibiColors.textSecondary) }
                }
                // Keys share one LazyColumn and must be unique. The "add:" and "removed:" prefixes
                // keep these keys apart from member keys, which are bare userIds.
                items(state.addable, key = { "add:" + it.peerUserId }) { contact ->
                    val id = contact.peerUserId
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        NibiAvatar(name = contact.peerDisplayName, avatarBitmap = rememberLocalImage(state.avatars[id], 256))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(contact.peerDisplayName, color = NibiColors.textPrimary)
                            // A failed add shows its error under that contact's name.
                            state.addErrors[id]?.let { Text(it.asString(), color = NibiColors.danger) }
                        }
                        // Once the id is in the added set, the button switches to the added label
                        // and is disabled.
                        NibiTextAction(
                            text = stringResource(if (id in state.added) R.string.group_added else R.string.group_add),
                            onClick = { viewModel.addMember(id) },
                            enabled = id !in state.added,
                        )
                    }
                }
                // The removed section header appears only when there is at least one removal.
                if (state.removals.isNotEmpty()) item { NibiSectionHeader(stringResource(R.string.group_removed)) }
                items(state.removals, key = { "removed:" + it.userId }) { removal ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(removal.displayName, color = NibiColors.textPrimary, modifier = Modifier.weight(1f))
                        // A removal that already allows rejoining shows a status; otherwise it
                        // offers the action that allows it.
                        if (removal.rejoinAllowed) {
                            Text(stringResource(R.string.group_can_rejoin), color = NibiColors.textSecondary)
                        } else {
                            NibiTextAction(stringResource(R.string.group_allow_rejoin), { viewModel.allowRejoin(removal.userId) })
                        }
                    }
                }
                // Invite links are shown only inside the manager-only block.
                item { LinksSection(state, viewModel) }
            }
            // Leave is shown to everyone. It is disabled while busy or before detail loads.
            item {
                Spacer(Modifier.padding(top = 24.dp))
                NibiDangerButton(
                    text = stringResource(R.string.group_leave),
                    onClick = { confirming = MemberConfirmation.Leave },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    enabled = !state.busy && state.detail != null,
                )
            }
        }
    }

    // Each confirmation kind picks its own title, body and confirm label; the confirm action below
    // follows the same three cases.
    confirming?.let { confirmation ->
        val (title, body, confirm) = when (confirmation) {
            MemberConfirmation.Leave -> Triple(R.string.group_leave_title, R.string.group_leave_body, R.string.group_leave)
            is MemberConfirmation.Remove ->
                Triple(R.string.group_remove_title, R.string.group_remove_body, R.string.group_remove_member)
            is MemberConfirmation.Transfer ->
                Triple(R.string.group_transfer_title, R.string.group_transfer_body, R.string.group_transfer_confirm)
        }
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text(stringResource(title)) },
            text = { Text(stringResource(body)) },
            confirmButton = {
                NibiTextAction(stringResource(confirm), {
                    // The dialog is cleared first, then the action runs with the member captured
                    // when the dialog opened, not with any later state.
                    confirming = null
                    when (confirmation) {
                        MemberConfirmation.Leave -> viewModel.leave()
                        is MemberConfirmation.Remove -> viewModel.remove(confirmation.member.userId)
                        is MemberConfirmation.Transfer -> viewModel.transfer(confirmation.member.userId)
                    }
                })
            },
            dismissButton = { NibiTextAction(stringResource(R.string.common_cancel), { confirming = null }) },
        )
    }
}

/** One member: avatar, name and role; a tap opens the member's options when there are any. */
@Composable
private fun MemberRow(
    member: GroupMember,
    avatarPath: String?,
    options: List<MemberOption>,
    onOption: (MemberOption) -> Unit,
) {
    // Each row keeps its own open flag, so only the tapped member's menu expands.
    var open by remember { mutableStateOf(false) }
    // The Box wraps both the row and the dropdown so the menu is anchored to this row.
    Box {
        // The row is not clickable when options is empty, so members with no options never open an
        // empty menu.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = options.isNotEmpty()) { open = true }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            NibiAvatar(name = member.displayName, avatarBitmap = rememberLocalImage(avatarPath, 256))
            Text(member.displayName, color = NibiColors.textPrimary, modifier = Modifier.weight(1f))
            // Only owners and admins get a role label; any other role shows nothing.
            when (member.role) {
                GroupRole.OWNER -> R.string.group_role_owner
                GroupRole.ADMIN -> R.string.group_role_admin
                else -> null
            }?.let { Text(stringResource(it), color = NibiColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                val label = when (option) {
                    MemberOption.MAKE_ADMIN -> R.string.group_make_admin
                    MemberOption.MAKE_MEMBER -> R.string.group_make_member
                    MemberOption.TRANSFER_OWNERSHIP -> R.string.group_transfer_ownership
                    MemberOption.ADD_FRIEND -> R.string.group_add_friend
                    MemberOption.REMOVE -> R.string.group_remove_member
                }
                // The menu closes before the chosen option is forwarded to the screen.
                DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                    open = false
                    onOption(option)
                })
            }
        }
    }
}

/** The invite links: a freshly made one to copy, the active ones to turn off, and a create action. */
@Composable
private fun LinksSection(state: GroupUiState, viewModel: GroupViewModel) {
    // The context is read during composition because the copy click handler needs the clipboard
    // service.
    val context = LocalContext.current
    // The clip label is resolved here because stringResource cannot be called inside the click
    // lambda.
    val clipLabel = stringResource(R.string.group_link_clip)
    Column {
        NibiSectionHeader(stringResource(R.string.group_invite_link), supporting = stringResource(R.string.group_invite_link_helper))
        // A freshly created link shows with Copy and Done; Done asks the view model to drop it.
        state.linkUrl?.let { url ->
            Text(url, color = NibiColors.textPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                NibiSecondaryButton(stringResource(R.string.group_link_copy), {
                    // If the clipboard service comes back null, the safe call skips the copy
                    // without an error.
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText(clipLabel, url))
                })
                NibiTextAction(stringResource(R.string.group_link_done), viewModel::dismissFreshLink)
            }
        }
        // Only active links are listed; inactive ones are filtered out here.
        state.links.filter { it.active }.forEach { link ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.group_link_row), color = NibiColors.textPrimary)
                    Text(
                        if (link.acceptanceCount == 0) {
                            stringResource(R.string.group_link_nobody)
                        } else {
                            pluralStringResource(R.plurals.group_link_joined, link.acceptanceCount, link.acceptanceCount)
                        },
                        color = NibiColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Revoking is addressed by the link's invitationId.
                NibiTextAction(stringResource(R.string.group_link_revoke), { viewModel.revokeLink(link.invitationId) })
            }
        }
        // Creating a link is disabled while busy, which blocks repeated creates during a request.
        NibiSecondaryButton(
            text = stringResource(R.string.group_create_link),
            onClick = viewModel::createLink,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        )
    }
}
