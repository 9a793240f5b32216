/*
 * Renders a scrollable diagnostic page for one live peer connection, built entirely from the view
 * model's `uiState` snapshot, and sends every user action straight back to the view model. The
 * options card (conversation chips and four switches) and the join-id field hand their values to
 * the view model before the offer, answer or stop buttons are pressed. Those buttons take no
 * arguments, so they act on whatever the view model already holds. Outcomes come back through
 * `state.diagnostics` and appear in the result card, an error line and the log. No state is kept
 * locally, so each recomposition redraws from the latest emission.
 */
package app.pritanix.feature.live

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.domain.live.liveFailureText

/**
 * The live-path diagnostic surface. Drives either role (offer or answer) and reports the resolved
 * connection state ([LiveDiagnosticUiState]).
 */
@Composable
fun LiveDiagnosticScreen(
    modifier: Modifier = Modifier,
    viewModel: LiveDiagnosticViewModel = hiltViewModel(),
) {
    // By default, collection pauses while the lifecycle is below STARTED, so the page shows the
    // last value emitted before it was paused.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Shorthand for the diagnostics snapshot that the result card, failure text, ping button and
    // log all read from.
    val d = state.diagnostics
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Live diagnostic", style = MaterialTheme.typography.headlineSmall)
        // Only the first 8 characters are shown, so "a1b2c3d4e5f6" becomes "a1b2c3d4". While the
        // profile is still null, an ellipsis is shown instead.
        Text(
            "This device: ${state.profile?.deviceId?.take(8) ?: "…"}",
            style = MaterialTheme.typography.bodySmall,
        )

        // Conversation + options ----------------------------------------------------------------
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Conversation", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is highlighted only when its conversationId matches the selected one,
                    // so no chip is highlighted while the selection is null. A click calls
                    // `select`, and the highlight moves only once the view model emits the new
                    // selection.
                    state.conversations.forEach { c ->
                        FilterChip(
                            selected = state.selected?.conversationId == c.conversationId,
                            onClick = { viewModel.select(c) },
                            label = { Text(c.title) },
                        )
                    }
                }
                // With no conversations, no chip can be selected, so this hint explains why the
                // row above is empty.
                if (state.conversations.isEmpty()) {
                    Text("No conversations yet — pair with another device first.", style = MaterialTheme.typography.bodySmall)
                }
                // Tapping the row negates the current flag, while the Switch passes its new value
                // directly. Both paths end in the same setter, so the text and the switch stay in
                // step with state.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.setRelayOnly(!state.relayOnly) },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Switch(checked = state.relayOnly, onCheckedChange = viewModel::setRelayOnly)
                    Text(if (state.relayOnly) "Force TURN relay: on" else "Force TURN relay: off", style = MaterialTheme.typography.bodyMedium)
                }
                // This flag is independent of relay-only, and this screen lets both be on at the
                // same time.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.setAvoidRelay(!state.avoidRelay) },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Switch(checked = state.avoidRelay, onCheckedChange = viewModel::setAvoidRelay)
                    Text(if (state.avoidRelay) "Avoid TURN relay: on" else "Avoid TURN relay: off", style = MaterialTheme.typography.bodyMedium)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.setVerboseLogging(!state.verboseLogging) },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Switch(checked = state.verboseLogging, onCheckedChange = viewModel::setVerboseLogging)
                    Text(if (state.verboseLogging) "WebRTC logging: on" else "WebRTC logging: off", style = MaterialTheme.typography.bodyMedium)
                }
                // Like the other switches, this only forwards the flag; the screen keeps no copy
                // of it.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.setForgeSignatures(!state.forgeSignatures) },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Switch(checked = state.forgeSignatures, onCheckedChange = viewModel::setForgeSignatures)
                    Text(if (state.forgeSignatures) "Forge signature: on" else "Forge signature: off", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Actions -------------------------------------------------------------------------------
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These buttons take no arguments and rely on the selection, switches and join id
            // already pushed to the view model, so set those first.
            Button(onClick = viewModel::offer) { Text("Offer live call") }
            Button(onClick = viewModel::answer) { Text("Answer") }
            Button(onClick = viewModel::stop) { Text("Stop") }
        }
        // The text field is fully controlled: each keystroke goes through `setJoinSessionId` and
        // comes back as `state.joinSessionId`, so the text changes only when the view model
        // updates it.
        OutlinedTextField(
            value = state.joinSessionId,
            onValueChange = viewModel::setJoinSessionId,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Join by session id (answer)") },
            singleLine = true,
        )

        // Resolved live state -------------------------------------------------------------------
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Result", style = MaterialTheme.typography.titleSmall)
                // Every nullable field falls back to an em dash, so a row is never left blank.
                Field("state", d.state.name)
                Field("session", d.sessionId ?: "—")
                Field("peer", d.peerDeviceId?.take(8) ?: "—")
                Field("relay only", d.relayOnly.toString())
                // Sorting keeps the display order stable whatever order the types arrive in. For
                // example, ["srflx", "host"] renders as "host, srflx".
                Field("local candidates", d.localCandidateTypes.sorted().joinToString())
                Field("remote candidates", d.remoteCandidateTypes.sorted().joinToString())
                Field("selected path", d.selectedPath ?: "—")
                Field("peer authenticated", d.peerAuthenticated.toString())
                Field("rejection", d.rejection?.name ?: "—")
                Field("failure", d.failure?.name ?: "—")
                // `takeIf` turns a count of 0 into the dash instead of "0". For example, 2
                // unreachable servers shows "2".
                Field("unreachable servers", d.unreachableServers.size.takeIf { it > 0 }?.toString() ?: "—")
                // A value of 412 is shown as "412 ms", and a null value as the dash.
                Field("setup", d.setupMillis?.let { "$it ms" } ?: "—")
                Field("frames sent / received", "${d.framesSent} / ${d.framesReceived}")
            }
        }
        // Human-readable failure text from `liveFailureText` appears only while `failure` is
        // non-null, next to the raw enum name in the card.
        d.failure?.let {
            Text(liveFailureText(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        // Ping stays disabled until the diagnostics report the peer as authenticated.
        Button(onClick = viewModel::ping, enabled = d.peerAuthenticated) {
            Text("Send live ping")
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Log", style = MaterialTheme.typography.titleSmall)
                // Every log line is composed as its own Text inside the outer scrolling Column.
                // Nothing is lazy, so all lines are rebuilt on each recomposition.
                d.log.forEach { line -> Text(line, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/**
 * Draws one label/value pair on a single row, with the label on the left and the value pushed to
 * the right edge by SpaceBetween.
 */
@Composable
private fun Field(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}
