package app.pritanix.feature.conversations

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.NibiQr
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.expiryInWords
import app.pritanix.core.ui.nibi.NibiAvatar
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiMascot
import app.pritanix.core.ui.nibi.NibiMascotKind
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiSecondaryButton
import app.pritanix.domain.group.GroupLink

@Composable
private fun Title(
    text: String,
) {
    Text(
        text = text,
        color = NibiColors.textPrimary,
        style = MaterialTheme.typography.headlineSmall,
    )
}

@Composable
private fun Helper(
    text: String,
) {
    Text(
        text = text,
        color = NibiColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 6.dp),
    )
}

@Composable
private fun Notice(
    text: String,
) {
    Text(
        text = text,
        color = NibiColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(NibiColors.surface)
                .padding(12.dp),
    )
}

/** Last stage: the created group, its invite link and the way out. */
@Composable
private fun DoneStage(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
    onFinished: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Once set, this stays true for as long as the screen is in composition, so the button keeps
    // reading as copied.
    var copied by remember { mutableStateOf(false) }
    // getSystemService may return null; copyLink skips the clipboard write in that case.
    val clipboard = remember(context) { context.getSystemService(ClipboardManager::class.java) }
    // Read during composition because the click handler cannot call stringResource.
    val clipLabel = stringResource(R.string.new_group_clip)

    // Members keep the order of the contacts list, not the selection order. Selected ids with no
    // matching contact drop out, so this list can be shorter than memberCount.
    val members =
        remember(state.contacts, state.selected) {
            state.contacts.filter { it.peerUserId in state.selected }
        }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weighted, scrolling column takes the leftover height, so the Done button below stays
        // pinned to the bottom however long the content grows.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            NibiMascot(NibiMascotKind.Hey, modifier = Modifier.size(170.dp))
            Spacer(Modifier.height(12.dp))
            Title(stringResource(R.string.new_group_done_title))
            Helper(stringResource(R.string.new_group_done_helper))

            Spacer(Modifier.height(20.dp))

            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(NibiColors.surface)
                        .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GroupPicture(state.picturePath, size = 56.dp, shape = RoundedCornerShape(14.dp))
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = state.name.trim(),
                        color = NibiColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The count goes in twice: once to pick the plural form, once as the number in
                    // the text.
                    Text(
                        text =
                            pluralStringResource(
                                R.plurals.new_group_members,
                                state.memberCount,
                                state.memberCount,
                            ),
                        color = NibiColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy((-8).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most three avatars are shown. The negative spacing overlaps each by 8dp,
                    // and the count text above reports the full memberCount.
                    members.take(3).forEach {
                        NibiAvatar(
                            name = it.peerDisplayName,
                            size = 36.dp,
                            background = NibiColors.surface,
                        )
                    }
                }
            }

            if (state.failedToAdd.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // Resolved here because the joinToString lambda cannot call a composable; any
                // blank name is shown with this word instead.
                val someone = stringResource(R.string.contacts_someone_lower)
                Notice(
                    stringResource(
                        R.string.new_group_add_failed,
                        state.failedToAdd.joinToString(", ") { name ->
                            name.ifBlank { someone }
                        },
                    ),
                )
            }

            if (state.pictureFailed) {
                Spacer(Modifier.height(12.dp))
                Notice(stringResource(R.string.new_group_picture_failed))
            }

            Spacer(Modifier.height(16.dp))

            val link = state.link
            // An error only counts as a link failure while no request is in flight, so a retry
            // that sets creatingLink swaps the failed QR back to the loading one.
            val linkFailed = !state.creatingLink && state.error != null
            // Branch order matters: an existing link wins even if an error is still set, and the
            // loading or failed QR comes before the create prompt.
            when {
                link != null -> {
                    // failed is false here because a link exists, whatever the error state.
                    NibiQr(link.url, failed = false, contentDescription = stringResource(R.string.new_group_link_qr))
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = link.expiresAt.expiryInWords().asString(),
                        color = NibiColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        NibiSecondaryButton(
                            text =
                                stringResource(
                                    if (copied) R.string.common_copied else R.string.invite_copy_code,
                                ),
                            onClick = { copyLink(clipboard, clipLabel, link) { copied = it } },
                            modifier = Modifier.weight(1f),
                            icon = NibiIcons.copy,
                        )
                        NibiSecondaryButton(
                            text = stringResource(R.string.common_share),
                            onClick = { shareLink(context, link) },
                            modifier = Modifier.weight(1f),
                            icon = NibiIcons.share,
                        )
                    }
                }
                state.creatingLink || linkFailed -> {
                    NibiQr(null, failed = linkFailed, contentDescription = stringResource(R.string.new_group_link_qr))
                    Spacer(Modifier.height(8.dp))
                    if (linkFailed) {
                        Text(
                            text = stringResource(R.string.new_group_link_failed),
                            color = NibiColors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = stringResource(R.string.common_try_again),
                            color = NibiColors.moss,
                            style = MaterialTheme.typography.labelLarge,
                            modifier =
                                Modifier
                                    .clip(CircleShape)
                                    .clickable(role = Role.Button) { viewModel.createLink() }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                }
                else ->
                    // No link yet: offer to create one.
                    Text(
                        text =
                            stringResource(
                                if (state.creatingLink) {
                                    R.string.new_group_making_link
                                } else {
                                    R.string.new_group_invite_link
                                },
                            ),
                        color = NibiColors.moss,
                        style = MaterialTheme.typography.labelLarge,
                        modifier =
                            Modifier
                                .clip(CircleShape)
                                .clickable(enabled = !state.creatingLink, role = Role.Button) {
                                    viewModel.createLink()
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                    )
            }

            Spacer(Modifier.height(16.dp))
        }

        // Enabled only once the group's conversation exists.
        Box(modifier = Modifier.padding(20.dp)) {
            NibiPrimaryButton(
                text = stringResource(R.string.new_group_done),
                onClick = { onFinished(state.conversationId ?: return@NibiPrimaryButton) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.conversationId != null,
            )
        }
    }
}

/**
 * Puts the link URL on the clipboard as plain text under the given label, then reports the copy
 * through onCopied.
 */
private fun copyLink(
    clipboard: ClipboardManager?,
    label: String,
    link: GroupLink,
    onCopied: (Boolean) -> Unit,
) {
    clipboard?.setPrimaryClip(ClipData.newPlainText(label, link.url))
    onCopied(true)
}

/**
 * Opens the system chooser with no title for a plain-text send that carries only the link URL.
 */
private fun shareLink(
    context: Context,
    link: GroupLink,
) = context.startActivity(
    Intent.createChooser(
        Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, link.url),
        null,
    ),
)
