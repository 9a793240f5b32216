package app.pritanix.feature.conversations

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiTextField
import app.pritanix.core.ui.nibi.NibiTopBar

@Composable
private fun ColumnScope.NameStageFooter(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
) {
    // This button only calls continueToMembers while state.canContinue is true.
    NibiPrimaryButton(
        text = stringResource(app.pritanix.core.R.string.new_group_continue),
        onClick = viewModel::continueToMembers,
        modifier = Modifier.fillMaxWidth(),
        enabled = state.canContinue,
    )
}

@Composable
private fun MembersStage(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // imePadding on the outer column lifts the whole stage, footer included, above the on-screen
    // keyboard while the search field has focus.
    Column(modifier = modifier.imePadding()) {
        NibiTopBar(onBack = onBack)
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Title(stringResource(app.pritanix.core.R.string.new_group_members_title))
            Helper(stringResource(app.pritanix.core.R.string.new_group_members_helper))
            Spacer(Modifier.height(16.dp))
            // The search field sits outside the LazyColumn, so it stays in place while results
            // scroll.
            NibiTextField(
                value = state.query,
                onValueChange = viewModel::setQuery,
                modifier = Modifier.fillMaxWidth(),
                placeholder = stringResource(app.pritanix.core.R.string.new_group_search),
                leadingIcon = NibiIcons.search,
            )
        }
        // weight(1f) gives the list only the height left after the header and footer, so the
        // footer stays at the bottom and the list scrolls instead.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        ) {
            membersLazyContent(state = state, viewModel = viewModel, scope = this)
        }
        StepFooter(step = 1) {
            membersFooterAction(viewModel = viewModel)
        }
    }
}
