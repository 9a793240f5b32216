/*
 * Shows a preview of an invite link for a token, lets the user accept it, then leads into the
 * shared conversation. The PreviewViewModel loads the preview and handles acceptance, and this
 * screen picks what to show from its state in a fixed order: accepted, failed load, still loading,
 * own link, already connected, or an offer to accept. After acceptance, a local open step asks the
 * view model for the conversation id and navigates, guarded by an in-progress flag and a failure
 * flag that the views reuse for loading and error text. Partner acceptances swap the whole screen
 * for a celebration screen that opens the conversation on continue.
 */
package app.pritanix.feature.invitations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.asString
import app.pritanix.core.ui.nibi.NibiAvatar
import app.pritanix.core.ui.nibi.NibiMascot
import app.pritanix.core.ui.nibi.NibiMascotKind
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiScreen
import app.pritanix.core.ui.nibi.NibiSecondaryButton
import app.pritanix.core.ui.nibi.NibiTopBar
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.invitation.AcceptedInvitation
import app.pritanix.domain.invitation.RelationshipType
import kotlinx.coroutines.launch

/**
 * Preview of an invite link (`invite/{token}`): who sent it and as what, then accept. Accepted, the
 * user lands in the shared conversation; a partner invitation celebrates first.
 * Own links, existing connections and links that no longer work are explained instead.
 */
@Composable
fun InvitePreviewScreen(
    token: String,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onOpenPeer: (peerUserId: String) -> Unit,
    onOpenConversation: (conversationId: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PreviewViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so the flow is only read while the screen is at least started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // True while a conversation lookup runs; it blocks a second lookup and drives the buttons'
    // loading state.
    var opening by remember { mutableStateOf(false) }
    var openFailed by remember { mutableStateOf(false) }
    // Keyed on the token, so a new token loads again while recompositions do not.
    LaunchedEffect(token) { viewModel.load(token) }

    // Resolves the conversation of an accepted invitation and opens it; a failure can be retried.
    val open: (AcceptedInvitation) -> Unit = { accepted ->
        if (!opening) {
            // Set before the coroutine starts, so a second tap during the lookup is ignored.
            opening = true
            openFailed = false
            scope.launch {
                // A null id means the conversation could not be resolved; the flag then shows an
                // error, and calling open again retries.
                val conversationId = viewModel.conversationIdFor(accepted)
                opening = false
                if (conversationId != null) onOpenConversation(conversationId) else openFailed = true
            }
        }
    }

    // Local copy of the accepted invitation, so the null checks below smart-cast.
    val accepted = state.accepted
    // A friend lands in the shared conversation straight away; a partner is celebrated first.
    LaunchedEffect(accepted) {
        // Reruns only when the accepted value changes, so a friend acceptance triggers one
        // automatic open; a failed open falls back to the accepted view below with its retry
        // button.
        if (accepted != null && accepted.effectiveType != RelationshipType.PARTNER) open(accepted)
    }
    if (accepted != null && accepted.effectiveType == RelationshipType.PARTNER) {
        // A blank peer name is replaced by a generic partner label.
        PartnerCelebrationScreen(
            name = accepted.peerDisplayName.ifBlank { stringResource(R.string.celebration_your_partner) },
            onContinue = { open(accepted) },
            modifier = modifier,
            opening = opening,
            error = if (openFailed) stringResource(R.string.celebration_open_failed) else null,
        )
        // The celebration replaces the whole screen, so nothing below is drawn for a partner
        // acceptance.
        return
    }

    NibiScreen(modifier) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            NibiTopBar(onBack = onBack)
            Column(
                Modifier.fillMaxWidth().padding(top = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val preview = state.preview
                // The order matters: an acceptance wins over everything, and a load error only
                // takes the screen when there is no preview to show.
                when {
                    accepted != null -> {
                        PreviewMessage(
                            stringResource(R.string.preview_now_your_friend),
                            when {
                                // An open failure message takes priority over the downgrade
                                // explanation.
                                openFailed -> stringResource(R.string.preview_open_failed)
                                // Asked for partners but made friends: say why.
                                accepted.downgraded -> stringResource(R.string.preview_not_partners_reason)
                                else -> null
                            },
                            NibiMascotKind.Love,
                        )
                        NibiPrimaryButton(
                            text = stringResource(R.string.contacts_draw_something),
                            onClick = { open(accepted) },
                            modifier = Modifier.fillMaxWidth(),
                            loading = opening,
                        )
                        NibiSecondaryButton(stringResource(R.string.common_close), onHome, Modifier.fillMaxWidth())
                    }

                    // A preview that loaded keeps the screen and shows later errors (such as a
                    // failed accept) as a note in the last branch instead.
                    preview == null && state.error != null -> {
                        PreviewMessage(
                            stringResource(previewProblem(state.error ?: DomainError.Unknown)),
                            null,
                            NibiMascotKind.Question,
                        )
                        // Retrying calls load again with the same token.
                        NibiPrimaryButton(
                            text = stringResource(R.string.common_try_again),
                            onClick = { viewModel.load(token) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        NibiSecondaryButton(stringResource(R.string.common_close), onHome, Modifier.fillMaxWidth())
                    }

                    // With no preview and no error, the load is still running.
                    preview == null -> PreviewMessage(stringResource(R.string.preview_checking), null, NibiMascotKind.Writing)

                    preview.isSelfInvite -> {
                        PreviewMessage(
                            stringResource(R.string.preview_own_invitation),
                            stringResource(R.string.preview_own_invitation_body),
                            NibiMascotKind.Wink,
                        )
                        NibiSecondaryButton(stringResource(R.string.common_close), onBack, Modifier.fillMaxWidth())
                    }

                    // Already as close as the link offers: nothing to accept.
                    preview.existingRelationshipType == RelationshipType.PARTNER ||
                        preview.existingRelationshipType == preview.relationshipType -> {
                        NibiAvatar(preview.inviterDisplayName, size = 72.dp)
                        PreviewMessage(
                            preview.inviterDisplayName,
                            stringResource(
                                if (preview.existingRelationshipType == RelationshipType.PARTNER) {
                                    R.string.preview_already_partnered
                                } else {
                                    R.string.preview_already_connected
                                },
                            ),
                            null,
                        )
                        // Opens the inviter's profile instead of accepting anything.
                        NibiPrimaryButton(
                            text = stringResource(R.string.contacts_draw_something),
                            onClick = { onOpenPeer(preview.inviterUserId) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    else -> {
                        val asPartner = preview.relationshipType == RelationshipType.PARTNER
                        // A partner link when this user already has a partner makes friends only.
                        val onlyFriends = asPartner && state.hasPartner
                        NibiAvatar(preview.inviterDisplayName, size = 72.dp)
                        PreviewMessage(
                            stringResource(R.string.preview_add_person, preview.inviterDisplayName),
                            stringResource(
                                when {
                                    onlyFriends -> R.string.preview_only_friends_body
                                    asPartner -> R.string.preview_partner_body
                                    else -> R.string.preview_friend_body
                                },
                            ),
                            null,
                        )
                        if (onlyFriends) {
                            PreviewNote(stringResource(R.string.preview_not_partners))
                            PreviewNote(stringResource(R.string.preview_not_partners_reason))
                        } else if (asPartner && preview.existingRelationshipType == RelationshipType.FRIEND) {
                            PreviewNote(stringResource(R.string.preview_upgrade_note))
                        }
                        // Errors here come after the preview loaded, so they are worded with
                        // describeInvitation rather than previewProblem.
                        state.error?.let { PreviewNote(describeInvitation(it).asString(), danger = true) }
                        // While accepting, the button shows the adding label, is disabled and
                        // shows a spinner, so the invitation is not accepted twice.
                        NibiPrimaryButton(
                            text = stringResource(
                                when {
                                    state.accepting -> R.string.preview_adding
                                    asPartner && !onlyFriends -> R.string.preview_become_partners
                                    else -> R.string.preview_add_friend
                                },
                            ),
                            onClick = viewModel::accept,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.accepting,
                            loading = state.accepting,
                        )
                        // Declining only goes back; nothing is sent to the view model.
                        NibiSecondaryButton(stringResource(R.string.join_not_now), onBack, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/** A mascot (when given), a title and an optional body, centred. */
@Composable
private fun PreviewMessage(title: String, body: String?, mascot: NibiMascotKind?) {
    // The mascot takes 35% of the column's width.
    mascot?.let { NibiMascot(it, Modifier.fillMaxWidth(0.35f)) }
    Text(
        title,
        color = NibiColors.textPrimary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
    )
    body?.let {
        Text(it, color = NibiColors.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A centred secondary line of text, coloured as a danger when the flag is set.
 */
@Composable
private fun PreviewNote(text: String, danger: Boolean = false) {
    Text(
        text,
        color = if (danger) NibiColors.danger else NibiColors.textSecondary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Why a link cannot be previewed: expired, gone (revoked or unknown), offline, or else. */
internal fun previewProblem(error: DomainError): Int = when {
    // Cases are tried in order; a service error with a revoked or invalid code, or status 404 or
    // 410, is reported as gone, and anything unmatched gets the generic message.
    error is DomainError.Offline -> R.string.preview_problem_offline
    error is DomainError.Service && error.code == "INVITATION_EXPIRED" -> R.string.preview_problem_expired
    error is DomainError.Service && (error.code == "INVITATION_REVOKED" || error.code == "INVALID_INVITATION" ||
        error.status == 404 || error.status == 410) -> R.string.preview_problem_gone
    else -> R.string.preview_problem_unknown
}
