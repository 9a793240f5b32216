package app.pritanix.feature.conversations

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.ui.nibi.NibiMascot
import app.pritanix.core.ui.nibi.NibiMascotKind
import app.pritanix.core.ui.nibi.NibiScreen
import app.pritanix.core.ui.nibi.NibiTextField
import app.pritanix.core.ui.nibi.NibiTopBar

@Composable
private fun NewGroupScreen(
    onOpen: (String) -> Unit,
    onLeave: () -> Unit,
    onBackToConversations: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    viewModel: NewGroupViewModel = hiltViewModel(),
) {
    val state by viewModel.ui.collectAsStateWithLifecycle()

    // The callback returns Unit, never null, so onLeave runs only when no onBackToConversations is
    // given.
    val onLeaveHome: () -> Unit = {
        onBackToConversations?.invoke() ?: onLeave()
    }

    // Back leaves for the conversations tab from the done stage; otherwise it first
    // steps back through the flow's own stages and only then leaves.
    fun back() {
        if (state.stage == NewGroupStage.DONE) {
            onLeaveHome()
        } else if (!viewModel.back()) {
            onLeave()
        }
    }
    // System back from the pick stage asks the view model first, but the pick stage's own top-bar
    // back leaves at once.
    BackHandler { back() }

    NibiScreen(modifier = modifier, padding = PaddingValues(0.dp)) {
        when (state.stage) {
            NewGroupStage.PICK -> PickStage(
                state = state,
                viewModel = viewModel,
                onBack = onLeave,
                modifier = Modifier.fillMaxSize(),
            )

            // The top-bar back here matches system back: it leaves only when the view model has no
            // earlier stage to return to.
            NewGroupStage.NAME -> NameStage(
                state = state,
                viewModel = viewModel,
                onBack = { if (!viewModel.back()) onLeave() },
                modifier = Modifier.fillMaxSize(),
            )

            NewGroupStage.DONE -> DoneStage(
                onOpen = onOpen,
                onBackHome = onLeaveHome,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
private fun NameStage(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
    onBack: () -> Unit,
    modifier: Modifier
) {
    // imePadding lifts the whole column above the on-screen keyboard, footer included.
    Column(
        modifier
            .imePadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        NibiTopBar(onBack = onBack)
        // weight(1f) gives the scrolling area only the height left after the top bar and footer,
        // which keeps the footer at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NibiMascot(kind = NibiMascotKind.Hey, modifier = Modifier.size(170.dp))
            Spacer(Modifier.height(12.dp))
            Title(stringResource(R.string.new_group_title))
            Helper(stringResource(R.string.new_group_helper))

            Spacer(Modifier.height(24.dp))
            // 80 characters is the limit; past it the field explains why, unless an
            // error from the view model is already shown.
            val nameMax = 80
            // Length is counted after trimming, so surrounding spaces don't count. An 81-character
            // name ending in a space counts as 80 and is not too long.
            val nameTooLong = state.name.trim().length > nameMax
            // nameMax serves both as the plural quantity and as the format argument.
            NibiTextField(
                value = state.name,
                onValueChange = viewModel::setName,
                label = stringResource(R.string.group_name),
                modifier = Modifier.fillMaxWidth(),
                supportingText = state.error?.describeNewGroup()?.let { stringResource(it) }
                    ?: pluralStringResource(R.plurals.new_group_name_too_long, nameMax, nameMax).takeIf { nameTooLong },
            )
        }
        StepFooter(0) {
            nameStageFooter(viewModel = viewModel, state = state)
        }
    }
}
