package app.pritanix.feature.conversations

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.domain.invitation.Relationship

private fun LazyListScope.membersStageItems(state: NewGroupUiState, viewModel: NewGroupViewModel) {
    val shown = state.shownContacts
    if (shown.isEmpty()) {
        item { MembersStageEmptyMessage(state) }
    }
    // Keys must be unique, since Compose rejects duplicate keys in one lazy list; keying by
    // peerUserId also keeps each row's state with its contact when the filter changes.
    items(count = shown.size, key = { shown[it].peerUserId }) { i ->
        val contact = shown[i]
        val id = contact.peerUserId
        NewGroupContactItem(
            name = contact.peerName?.takeIf { it.isNotBlank() } ?: shortContactId(id),
            avatarUrl = contact.peerAvatarUrl,
            subtitle = contact.peerName?.takeIf { it.isNotBlank() }?.let { shortContactId(id) },
            selected = id in state.selected,
            onClick = remember(viewModel, id) { { viewModel.onToggleContact(id) } },
        )
    }
}

// Shown when no contact matches: still loading, no contacts at all, or nothing matches the filter.
@Composable
private fun MembersStageEmptyMessage(state: NewGroupUiState) {
    Text(
        text = when {
            // Loading is checked first, so an empty list that has not loaded yet is not reported
            // as having no contacts.
            !state.contactsKnown -> stringResource(R.string.new_group_loading_contacts)
            state.contacts.isEmpty() -> stringResource(R.string.new_group_no_contacts)
            else -> stringResource(R.string.new_group_no_match)
        },
        modifier = Modifier.padding(vertical = 24.dp),
        color = NibiColors.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ColumnScope.MembersStageFooterButton(viewModel: NewGroupViewModel) {
    NibiPrimaryButton(
        text = stringResource(R.string.new_group_continue),
        onClick = remember(viewModel) { { viewModel.goSettings() } },
        modifier = Modifier.fillMaxWidth(),
    )
}
