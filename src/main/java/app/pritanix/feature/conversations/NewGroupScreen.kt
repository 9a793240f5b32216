package app.pritanix.feature.conversations

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.designsystem.theme.NibiColors

/**
 * The create-a-group flow, shown one stage at a time: name, members,
 * picture, done.
 *
 * @param onLeave leaves the flow.
 * @param onFinished called with the new group's id.
 * @param onLeaveHome the back route once the group is done; defaults to
 *   [onLeave].
 */
@Composable
fun NewGroupScreen(
    onLeave: () -> Unit,
    onFinished: (groupId: String) -> Unit,
    modifier: Modifier = Modifier,
    onLeaveHome: () -> Unit = onLeave,
    viewModel: NewGroupViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Each stage steps back one stage. NAME leaves the flow. DONE never reopens PICTURE because
    // the group already exists, so it takes the onLeaveHome route.
    fun back() {
        when (uiState.stage) {
            NewGroupStage.NAME -> onLeave()
            NewGroupStage.MEMBERS -> viewModel.backToName()
            NewGroupStage.PICTURE -> viewModel.backToMembers()
            NewGroupStage.DONE -> onLeaveHome()
        }
    }
    // System back does the same as the on-screen back.
    BackHandler(onBack = ::back)

    // Background comes before the insets padding, so the color also fills behind the status and
    // navigation bars while the content stays clear of them.
    val stageModifier = modifier
        .fillMaxSize()
        .background(NibiColors.background)
        .statusBarsPadding()
        .navigationBarsPadding()

    when (uiState.stage) {
        NewGroupStage.NAME -> NameStage(uiState, viewModel, ::back, stageModifier)
        NewGroupStage.MEMBERS -> MembersStage(uiState, viewModel, ::back, stageModifier)
        NewGroupStage.PICTURE -> PictureStage(uiState, viewModel, ::back, stageModifier)
        // The last stage gets onFinished instead of back, so it can hand over the new group's id.
        NewGroupStage.DONE -> DoneStage(uiState, viewModel, onFinished, stageModifier)
    }
}
