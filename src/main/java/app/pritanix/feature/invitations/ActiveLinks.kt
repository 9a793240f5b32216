/*
 * Renders the active invitations from InviteViewModel's UI state and runs each card's actions. The
 * composable collects uiState, keeps only active invitations and draws one card for each. Four
 * saveable slots each hold a single invitation id, so at most one card at a time shows its QR
 * code, the copied label, an open overflow menu or a pending revoke. Choosing revoke in a menu
 * only records the id. The dialog at the end looks that id up in the full invitation list and
 * calls viewModel.revoke on confirm, and joinedInWords turns an acceptance count into display
 * text.
 */
package app.pritanix.feature.invitations

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.expiryInWords
import app.pritanix.core.ui.QrCode
import app.pritanix.core.ui.UiText
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.nibi.NibiActionRow
import app.pritanix.core.ui.nibi.NibiCard
import app.pritanix.core.ui.nibi.NibiConfirmDialog
import app.pritanix.core.ui.nibi.NibiIconDisc
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiSecondaryButton
import app.pritanix.domain.invitation.RelationshipType

/**
 * This section lists the active invitations, and only the active ones, each with a QR code,
 * copy and share actions and a revoke entry behind an overflow menu.
 */
@Composable
fun ActiveLinksSection(
    modifier: Modifier = Modifier,
    viewModel: InviteViewModel = hiltViewModel(),
) {
    // Collecting with the lifecycle stops reading uiState while the screen is below the started
    // state; any change to error, loading or invitations recomposes this section.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The clipboard service is looked up once per context; getSystemService may return null, so
    // the copy action reaches it through a safe call.
    val clipboard = remember(context) { context.getSystemService(ClipboardManager::class.java) }

    // Each slot holds an invitation id or null and is kept with rememberSaveable, so it survives a
    // configuration change; because each slot is a single value, opening the QR code or menu on
    // one card closes it on any other.
    var expanded by rememberSaveable { mutableStateOf<String?>(null) }
    var copied by rememberSaveable { mutableStateOf<String?>(null) }
    var overflowFor by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmRevokeId by rememberSaveable { mutableStateOf<String?>(null) }
    // This is read during composition because stringResource is composable and cannot be called
    // inside the copy button's onClick; it becomes the label of the clip.
    val clip = stringResource(R.string.invite_share_title)

    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An error from the view model is mapped to text by describeInvitation and shown above the
        // list, while any invitations already held stay listed below it.
        ui.error?.let { error ->
            Text(describeInvitation(error).asString(), color = NibiColors.danger, style = MaterialTheme.typography.bodyMedium)
        }

        // Inactive invitations get no card, but the revoke dialog below searches the unfiltered
        // list.
        val active = ui.invitations.filter { it.active }
        // Until the list has loaded for the first time this shows a loading text instead of "none".
        if (active.isEmpty()) {
            NibiCard(Modifier.fillMaxWidth()) {
                // The loading text needs both a load in progress and no list received yet; with
                // loading true and invitationsKnown already true, the none text shows, so a
                // refresh of an empty list does not switch to the loading text.
                Text(
                    stringResource(
                        if (ui.loading && !ui.invitationsKnown) R.string.links_loading else R.string.links_none,
                    ),
                    color = NibiColors.textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(20.dp),
                )
            }
        }

        for (invitation in active) {
            // Partner links get the heart icon and partner tint; every other relationship type
            // uses the users icon, the moss tint and the friend title.
            val isPartner = invitation.relationshipType == RelationshipType.PARTNER
            NibiCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        NibiIconDisc(
                            icon = if (isPartner) NibiIcons.Heart else NibiIcons.Users,
                            size = 56.dp,
                            tint = if (isPartner) NibiColors.partner else NibiColors.moss,
                            background = NibiColors.mossDeep.copy(alpha = 0.45f),
                            contentDescription = null,
                        )
                        // weight(1f) gives the texts the remaining width and pushes the overflow
                        // button to the end of the row.
                        Column(
                            Modifier
                                .weight(1f)
                                .padding(start = 16.dp),
                        ) {
                            Text(
                                stringResource(
                                    if (isPartner) R.string.links_partner_invitation else R.string.links_friend_invitation,
                                ),
                                color = NibiColors.textPrimary,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // How many people have used the link and when it stops working.
                            Text(
                                stringResource(
                                    R.string.links_status,
                                    joinedInWords(invitation.acceptanceCount).asString(),
                                    invitation.expiresAt.expiryInWords().asString(),
                                ),
                                color = NibiColors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Revoke sits behind an overflow menu.
                        Box {
                            // Opening a menu stores this card's id; the DropdownMenu below is
                            // expanded only while the stored id matches, so pressing the button on
                            // a second card moves the single open menu there.
                            IconButton(onClick = { overflowFor = invitation.invitationId }) {
                                Icon(NibiIcons.MoreVert, contentDescription = null)
                            }
                            DropdownMenu(
                                expanded = overflowFor == invitation.invitationId,
                                onDismissRequest = { overflowFor = null },
                                containerColor = NibiColors.surfaceElevated,
                            ) {
                                // Picking revoke closes the menu and only records the id; nothing
                                // is revoked until the dialog is confirmed.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.links_revoke)) },
                                    onClick = {
                                        overflowFor = null
                                        confirmRevokeId = invitation.invitationId
                                    },
                                )
                            }
                        }
                    }

                    // Without a url the card ends after its header row: there is no QR code and
                    // there are no copy or share buttons, though the revoke menu is still there.
                    val url = invitation.url ?: return@Column
                    val showing = expanded == invitation.invitationId
                    if (showing) {
                        Box(Modifier.fillMaxWidth().padding(top = 16.dp), contentAlignment = Alignment.Center) {
                            // The QR code encodes the same url that copy and share use and is
                            // drawn at 70 percent of the card width.
                            QrCode(url, Modifier.fillMaxWidth(0.7f))
                        }
                    }
                    NibiActionRow(Modifier.padding(top = 16.dp)) {
                        // The toggle clears expanded when this card's QR code is showing and
                        // otherwise sets it to this id, so showing the code on card B hides the
                        // one on card A.
                        NibiSecondaryButton(
                            text = stringResource(if (showing) R.string.links_hide_qr else R.string.links_show_qr),
                            onClick = { expanded = if (showing) null else invitation.invitationId },
                            modifier = Modifier.weight(1f),
                            icon = NibiIcons.ScanQrCode,
                        )
                        // The label switches to the copied text only on the card copied from last,
                        // and it stays that way until another card is copied.
                        NibiSecondaryButton(
                            text = stringResource(
                                if (copied == invitation.invitationId) R.string.common_copied else R.string.links_copy,
                            ),
                            onClick = {
                                clipboard?.setPrimaryClip(ClipData.newPlainText(clip, url))
                                copied = invitation.invitationId
                            },
                            modifier = Modifier.weight(1f),
                            icon = NibiIcons.Link,
                        )
                        // The url is handed to the share extension on the current context.
                        NibiSecondaryButton(
                            text = stringResource(R.string.common_share),
                            onClick = { context.share(url) },
                            modifier = Modifier.weight(1f),
                            icon = NibiIcons.Share,
                        )
                    }
                }
            }
        }
    }

    // Confirmation for the invitation picked from the overflow menu.
    ui.invitations.firstOrNull { it.invitationId == confirmRevokeId }?.let { target ->
        NibiConfirmDialog(
            title = stringResource(R.string.links_revoke_title),
            body = stringResource(R.string.links_revoke_body),
            confirmLabel = stringResource(R.string.links_revoke),
            onConfirm = {
                confirmRevokeId = null
                if (expanded == target.invitationId) expanded = null
                viewModel.revoke(target.invitationId)
            },
            onDismiss = { confirmRevokeId = null },
        )
    }
}

/** Describes how many people have joined through a link. */
fun joinedInWords(count: Int): UiText = if (count == 0) {
    // Zero gets its own not-used text instead of a plural form; every other count goes to the
    // plural, so a count of 3 resolves links_joined for 3.
    UiText.Res(R.string.links_not_used)
} else {
    UiText.Plural(R.plurals.links_joined, count)
}
