/*
 * Maps a join failure to a message and shows the invite-join flow for one invite. The composable
 * starts the join in the view model, watches its state and renders one of three branches: a
 * spinner while joining, a hand-off of the note id through onOpenNote, or a centred message with a
 * back button that calls onFinished.
 */
package app.pritanix.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.domain.error.DomainError

/**
 * Returns a string resource id rather than text. Only a Service error with status 404 or 410
 * counts as ended; any other status (for example 500) or any other error type gives
 * live_join_failed.
 */
fun unavailableText(error: DomainError): Int =
  if (error is DomainError.Service && (error.status == 404 || error.status == 410))
    R.string.live_join_ended
  else R.string.live_join_failed

/**
 * Accepts the live invite, then continues to its note; failures get an
 * unavailable screen.
 */
@Composable
fun LiveInviteJoinScreen(
  inviteId: String,
  onOpenNote: (String) -> Unit,
  onFinished: () -> Unit,
  viewModel: LiveInviteJoinViewModel = hiltViewModel(),
) {
  // Keyed on inviteId, so recompositions do not restart the join. It runs again only when inviteId
  // changes or the screen re-enters composition.
  LaunchedEffect(inviteId) { viewModel.join(inviteId) }

  Column(
    modifier = Modifier
        .fillMaxSize()
        .background(NibiColors.background)
        .statusBarsPadding()
        .navigationBarsPadding()
        .padding(20.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Collection pauses while the lifecycle is below STARTED. Reading value here makes the Column
    // recompose on each state change.
    val state = viewModel.state.collectAsStateWithLifecycle().value
    when (val s = state) {
      is LiveInviteJoinState.Joining -> {
        // weight(1f) gives this column the leftover height, which centres the spinner and label
        // vertically.
        Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = NibiColors.moss,
            strokeWidth = 3.dp,
          )
          Spacer(Modifier.height(14.dp))
          Text(
            text = stringResource(R.string.live_joining),
            color = NibiColors.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
          )
        }
      }
      is LiveInviteJoinState.Ready -> {
        // Hand off to the note as soon as it is known.
        LaunchedEffect(s.noteId) { onOpenNote(s.noteId) }
      }
      is LiveInviteJoinState.Unavailable -> {
        // The weighted column takes the space above the button, so the button sits at the bottom
        // inside the padding.
        Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // s.message must be a string resource id, such as one returned by unavailableText.
          Text(
            text = stringResource(s.message),
            color = NibiColors.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
          )
        }
        // This button is the only place that calls onFinished.
        NibiPrimaryButton(
          text = stringResource(R.string.common_back),
          onClick = onFinished,
          modifier = Modifier.fillMaxWidth(),
        )
      }
    }
  }
}
