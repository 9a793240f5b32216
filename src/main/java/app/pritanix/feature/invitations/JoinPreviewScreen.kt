/*
 * Shows what a group share link leads to and lets the user join it, driven by the uiState of
 * JoinPreviewViewModel. The view model loads the preview whenever the code changes, and the screen
 * navigates by itself once a join sets joinedConversationId. The body picks one of four views in a
 * fixed order: a blocking problem, a first check still running, a check that failed, or the
 * preview itself. The preview ends with either an open button for members or the join controls.
 * JoinText draws an optional title and body, and blockedWords turns a blocking problem into those
 * two string ids.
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
import app.pritanix.core.ui.nibi.NibiSecondaryButton
import app.pritanix.core.ui.nibi.NibiTopBar
import app.pritanix.core.ui.nibi.rememberLocalImage

/**
 * Preview of a group's share link (`join/{code}`): the group's picture, name and size, then join.
 * A link that cannot be followed says why; once joined, or when already a member, the group opens.
 */
@Composable
fun JoinPreviewScreen(
    code: String,
    onBack: () -> Unit,
    onOpenConversation: (conversationId: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: JoinPreviewViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // nothing is drawn from the flow while the screen is stopped.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on the code, so a recomposition with the same code does not load again, while a new
    // code loads at once.
    LaunchedEffect(code) { viewModel.load(code) }
    // Keyed on the joined id, so each distinct id opens its conversation once; while it is null
    // the effect does nothing.
    LaunchedEffect(state.joinedConversationId) { state.joinedConversationId?.let(onOpenConversation) }

    NibiScreen(modifier) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            NibiTopBar(title = stringResource(R.string.join_title), onBack = onBack)
            Column(
                Modifier.fillMaxWidth().padding(top = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val preview = state.preview
                val blocked = state.blockedBy
                // Order matters here: a blocking problem wins even over a loaded preview, and the
                // checking text shows only while no preview exists yet, so a reload keeps the old
                // preview on screen.
                when {
                    blocked != null -> {
                        val (title, body) = blockedWords(blocked)
                        JoinText(stringResource(title), stringResource(body))
                        NibiSecondaryButton(stringResource(R.string.common_close), onBack, Modifier.fillMaxWidth())
                    }

                    preview == null && state.loading -> JoinText(stringResource(R.string.preview_checking), null)

                    // The check itself failed (offline or unknown): offer another try.
                    preview == null -> {
                        JoinText(
                            stringResource(R.string.join_check_failed_title),
                            stringResource(
                                if (state.problem == JoinProblem.OFFLINE) {
                                    R.string.join_check_offline_body
                                } else {
                                    R.string.join_check_unknown_body
                                },
                            ),
                        )
                        // Retry calls load directly, because the LaunchedEffect above will not run
                        // again while the code is unchanged.
                        NibiPrimaryButton(stringResource(R.string.common_try_again), { viewModel.load(code) }, Modifier.fillMaxWidth())
                    }

                    else -> {
                        // The picture comes from state.avatarPath, not from the preview, so the
                        // name is shown even before an image path exists.
                        NibiAvatar(preview.name, avatarBitmap = rememberLocalImage(state.avatarPath, 512), size = 96.dp)
                        Text(stringResource(R.string.join_prompt), color = NibiColors.textSecondary)
                        JoinText(
                            preview.name,
                            pluralStringResource(R.plurals.join_members, preview.memberCount, preview.memberCount),
                        )
                        // A member skips joining and opens preview.conversationId straight away,
                        // without going through the view model.
                        if (preview.alreadyMember) {
                            JoinText(null, stringResource(R.string.join_already_member))
                            NibiPrimaryButton(
                                stringResource(R.string.join_open_group),
                                { onOpenConversation(preview.conversationId) },
                                Modifier.fillMaxWidth(),
                            )
                        } else {
                            // A join that failed without blocking: offline or unknown.
                            when (state.problem) {
                                // Problems here appear as a note above the join button; any other
                                // value, including none, adds nothing.
                                JoinProblem.OFFLINE -> JoinText(null, stringResource(R.string.join_offline))
                                JoinProblem.UNKNOWN -> JoinText(null, stringResource(R.string.join_failed))
                                else -> Unit
                            }
                            // While a join runs, the button is disabled and shows progress, so a
                            // second tap cannot start another join.
                            NibiPrimaryButton(
                                text = stringResource(if (state.joining) R.string.join_joining else R.string.join_join_group),
                                onClick = { viewModel.join(code) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !state.joining,
                                loading = state.joining,
                            )
                            NibiSecondaryButton(stringResource(R.string.join_not_now), onBack, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun JoinText(title: String?, body: String?) {
    // Either part may be null, which lets callers show only a body (as the member note does) or
    // only a title.
    title?.let {
        Text(it, color = NibiColors.textPrimary, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
    }
    body?.let {
        Text(it, color = NibiColors.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Title and body string ids for a problem that blocks the join. */
private fun blockedWords(problem: JoinProblem): Pair<Int, Int> = when (problem) {
    JoinProblem.EXPIRED -> R.string.join_expired_title to R.string.join_new_link_body
    JoinProblem.REVOKED -> R.string.join_revoked_title to R.string.join_new_link_body
    JoinProblem.FULL -> R.string.join_full_title to R.string.join_full_body
    JoinProblem.REMOVED -> R.string.join_removed_title to R.string.join_removed_body
    // OFFLINE and UNKNOWN get the invalid-link wording too, in case they ever arrive as a blocking
    // problem.
    JoinProblem.INVALID, JoinProblem.OFFLINE, JoinProblem.UNKNOWN -> R.string.join_invalid_title to R.string.join_invalid_body
}
