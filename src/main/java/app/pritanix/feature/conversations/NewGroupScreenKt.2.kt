package app.pritanix.feature.conversations

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiPrimaryButton
import app.pritanix.core.ui.nibi.NibiTextButton
import app.pritanix.core.ui.nibi.NibiTopBar

@Composable
private fun PictureStage(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Device gallery picker.
    val pickPicture = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let(viewModel::onPictureChosen) }
    // Plain remember, so an open menu is not restored after a configuration change.
    var choosingPicture by remember { mutableStateOf(false) }
    // In-app drawing canvas; replaces the whole screen while open.
    var drawingPicture by remember { mutableStateOf(false) }
    // Resolved here because the semantics block below is not composable and cannot call
    // stringResource.
    val choosePicture = stringResource(R.string.new_group_choose_picture)

    // The canvas takes the screen's whole modifier, and the early return skips the picker layout
    // entirely while drawing.
    if (drawingPicture) {
        DrawPictureScreen(
            onDone = { bytes ->
                drawingPicture = false
                viewModel.onPictureImport { importPictureBytes(bytes) }
            },
            onCancel = { drawingPicture = false },
            modifier = modifier,
        )
        return
    }

    Column(
        modifier = modifier,
    ) {
        NibiTopBar(onBack = onBack)

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Title(stringResource(R.string.new_group_picture_title))
            Helper(stringResource(R.string.new_group_picture_helper))

            Spacer(Modifier.height(32.dp))

            // 196 dp leaves 8 dp around the 180 dp picture on each side, so the badge, inset 8 dp
            // from the bottom-end corner, overlaps the picture's edge.
            Box(modifier = Modifier.size(196.dp)) {
                GroupPicture(
                    path = state.picturePath,
                    size = 180.dp,
                    modifier = Modifier.align(Alignment.Center),
                )
                // Camera badge — opens the source menu.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = (-8).dp, y = (-8).dp)
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(NibiColors.SurfaceElevated)
                        .border(2.dp, NibiColors.Background, CircleShape)
                        .clickable(enabled = !state.creating, role = Role.Button) {
                            // The menu cannot be opened while the group is being created.
                            choosingPicture = true
                        }
                        .semantics { contentDescription = choosePicture },
                    contentAlignment = Alignment.Center,
                ) {
                    // Source menu, anchored to the badge.
                    DropdownMenu(
                        expanded = choosingPicture,
                        onDismissRequest = { choosingPicture = false },
                        shape = RoundedCornerShape(16.dp),
                        containerColor = NibiColors.SurfaceElevated,
                    ) {
                        // Each item collapses the menu first, so it is not still expanded when the
                        // picker or canvas returns.
                        PictureSourceMenuItem(
                            label = stringResource(R.string.new_group_picture_upload),
                            icon = NibiIcons.Image,
                            onClick = {
                                choosingPicture = false
                                pickPicture.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            },
                        )
                        PictureSourceMenuItem(
                            label = stringResource(R.string.new_group_picture_draw),
                            icon = NibiIcons.Account,
                            onClick = {
                                choosingPicture = false
                                drawingPicture = true
                            },
                        )
                    }

                    // While a picture is importing, the spinner takes the camera icon's place
                    // inside the badge.
                    if (state.importingPicture) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = NibiColors.Moss,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // No description of its own; the badge's semantics already carry the
                        // choose-picture label.
                        Icon(
                            imageVector = NibiIcons.Camera,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = NibiColors.TextPrimary,
                        )
                    }
                }
            }

            // The failure reason is formatted into the generic create-failed message, and the
            // block renders only when an error is set.
            state.error?.let { error ->
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.new_group_create_failed, stringResource(error.describeNewGroup())),
                    style = MaterialTheme.typography.bodyMedium,
                    color = NibiColors.Danger,
                    textAlign = TextAlign.Center,
                )
            }
        }

        StepFooter(2) {
            // Shows loading during both creation and import, but is disabled only during import,
            // so a submit cannot start before the picture has finished importing.
            NibiPrimaryButton(
                text = stringResource(R.string.new_group_picture_action),
                onClick = { viewModel.onSubmit(mls = true) },
                loading = state.creating || state.importingPicture,
                enabled = !state.importingPicture,
            )
            // Unlike the primary button, this is gated on creation rather than import, and it
            // calls the same submit.
            NibiTextButton(
                text = stringResource(R.string.new_group_picture_skip),
                onClick = { viewModel.onSubmit(mls = true) },
                enabled = !state.creating,
            )
        }
    }
}
