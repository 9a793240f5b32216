/*
 * Draws the widget's conversation picker purely from a WidgetConfigurationUiState and reports
 * every action through the callbacks it is given. From top to bottom it shows a title, a status
 * area (loading, empty, message, retry), a radio list of conversations, a save-failure line, and
 * the cancel and save buttons. The current choice lives only in state.selectedId: a tap reports an
 * id through onSelect, and the caller must feed an updated state back for the radio to move. Save
 * stays disabled until an id is chosen and while saving is in progress.
 */
package app.pritanix.feature.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors

/**
 * The widget configuration picker: the conversations to choose from, with the save, retry and
 * cancel actions of [WidgetConfigurationActivity].
 */
@Composable
fun WidgetConfigurationContent(
    state: WidgetConfigurationUiState,
    onCancel: () -> Unit,
    onSelect: (String) -> Unit,
    onRetry: () -> Unit,
    onSave: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(NibiColors.background).safeDrawingPadding().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.widget_config_title), color = NibiColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.widget_config_subtitle), color = NibiColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // A loading spinner appears only while the list is still empty, and the empty text only
        // when there is no message. An empty list that has a message falls through, so only the
        // message shows, and a non-empty list adds nothing here.
        when {
            state.conversations.isEmpty() && state.loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(color = NibiColors.moss)
                Text(stringResource(R.string.widget_config_checking), Modifier.padding(start = 12.dp), NibiColors.textSecondary)
            }
            state.conversations.isEmpty() && state.message == null -> {
                Text(stringResource(R.string.widget_config_empty_title), color = NibiColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.widget_config_empty_body), color = NibiColors.textSecondary)
            }
        }
        // The message is a string resource id, not text, and is drawn in the warning colour
        // whatever the list holds.
        state.message?.let { Text(stringResource(it), color = NibiColors.warning) }
        // Retry depends only on failedEmpty, not on the message, so it can appear with or without
        // an explanation.
        if (state.failedEmpty) {
            TextButton(onClick = onRetry) { Text(stringResource(R.string.common_try_again), color = NibiColors.moss) }
        }
        // weight(1f) gives the list whatever height is left over, which keeps the buttons at the
        // bottom and gives the LazyColumn the bounded height it needs inside a Column.
        LazyColumn(Modifier.weight(1f)) {
            // Keys tie each row to its conversation when the list changes; LazyColumn throws if
            // two conversations share an id.
            items(state.conversations, key = { it.conversationId }) { choice ->
                Row(
                    Modifier.fillMaxWidth().clickable { onSelect(choice.conversationId) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row and the radio both report the same id, so a tap anywhere on the row
                    // selects it; choosing the same row again just reports it once more.
                    RadioButton(
                        selected = choice.conversationId == state.selectedId,
                        onClick = { onSelect(choice.conversationId) },
                        colors = RadioButtonDefaults.colors(selectedColor = NibiColors.moss),
                    )
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(choice.title, color = NibiColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                        // The kind's label is a string resource id, so each row shows the
                        // localized name of its kind.
                        Text(stringResource(choice.kind.label), color = NibiColors.textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // This failure line sits below the list and apart from the status message, so a save error
        // shows even when the list is long.
        if (state.saveFailed) Text(stringResource(R.string.widget_config_save_failed), color = NibiColors.danger)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
            TextButton(onClick = onCancel) { Text(stringResource(R.string.common_cancel), color = NibiColors.textSecondary) }
            // Saving with a null selection cannot happen here, because the button is disabled
            // until selectedId is set.
            Button(
                onClick = onSave,
                enabled = state.selectedId != null && !state.saving,
                colors = ButtonDefaults.buttonColors(containerColor = NibiColors.moss, contentColor = NibiColors.onMoss),
            ) {
                Text(stringResource(if (state.saving) R.string.widget_config_setting_up else R.string.widget_config_use))
            }
        }
    }
}
