package app.pritanix.feature.invitations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiAvatar
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiScreen
import app.pritanix.core.ui.nibi.NibiTextButton
import app.pritanix.core.ui.nibi.NibiTopBar
import app.pritanix.core.ui.nibi.rememberLocalImage

/**
 * Preview of the group behind a join [code]: its picture, name and size, and a join action. A
 * code the server refuses shows why instead. Once joined (or already a member) the group opens
 * through [onOpenConversation].
 */
@Composable
fun JoinPreviewScreen(
    code: String,
    onBack: () -> Unit,
    onOpenConversation: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: JoinPreviewViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    LaunchedEffect(code) { viewModel.load(code) }
    LaunchedEffect(state.joinedConversationId) { state.joinedConversationId?.let(onOpenConversation) }

    NibiScreen(modifier = modifier) {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            NibiTopBar(onBack = onBack)
            val preview = state.preview
            val problem = state.blockedBy ?: state.problem
            when {
                state.loading -> Text(stringResource(R.string.common_working), color = NibiColors.textSecondary)
                problem != null -> {
                    val (title, body) = joinProblemText(problem)
                    Text(stringResource(title), style = MaterialTheme.typography.headlineSmall, color = NibiColors.textPrimary)
                    Text(stringResource(body), color = NibiColors.textSecondary, textAlign = TextAlign.Center)
                    NibiTextButton(stringResource(R.string.join_not_now), onBack)
                }
                preview != null -> {
                    Text(stringResource(R.string.join_prompt), color = NibiColors.textSecondary)
                    NibiAvatar(
                        name = preview.name,
                        avatarBitmap = rememberLocalImage(state.avatarPath, 512),
                        size = 96.dp,
                    )
                    Text(preview.name, style = MaterialTheme.typography.headlineSmall, color = NibiColors.textPrimary)
                    Text(
                        pluralStringResource(R.plurals.join_members, preview.memberCount, preview.memberCount),
                        color = NibiColors.textSecondary,
                    )
                    if (preview.alreadyMember) {
                        Text(stringResource(R.string.join_already_member), color = NibiColors.textSecondary)
                        NibiPrimaryButton(
                            text = stringResource(R.string.join_open_group),
                            onClick = { onOpenConversation(preview.conversationId) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        NibiPrimaryButton(
                            text = stringResource(if (state.joining) R.string.join_joining else R.string.join_join_group),
                            onClick = { viewModel.join(code) },
                            modifier = Modifier.fillMaxWidth(),
                            loading = state.joining,
                        )
                    }
                    NibiTextButton(stringResource(R.string.join_not_now), onBack, Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

/** Title and body for why a join link can't be followed. */
private fun joinProblemText(problem: JoinProblem): Pair<Int, Int> = when (problem) {
    JoinProblem.EXPIRED -> R.string.join_expired_title to R.string.join_new_link_body
    JoinProblem.REVOKED -> R.string.join_revoked_title to R.string.join_new_link_body
    JoinProblem.INVALID -> R.string.join_invalid_title to R.string.join_invalid_body
    JoinProblem.FULL -> R.string.join_full_title to R.string.join_full_body
    JoinProblem.REMOVED -> R.string.join_removed_title to R.string.join_removed_body
    JoinProblem.OFFLINE -> R.string.join_check_failed_title to R.string.join_check_offline_body
    JoinProblem.UNKNOWN -> R.string.join_check_failed_title to R.string.join_check_unknown_body
}
