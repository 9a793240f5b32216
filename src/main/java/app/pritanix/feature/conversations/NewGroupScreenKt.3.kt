package app.pritanix.feature.conversations

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.pritanix.core.R
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiPrimaryButton

/** Hands the image picked in the photo picker to the view model; a cancelled pick is ignored. */
private fun pickPicture(
    uri: Uri?,
    viewModel: NewGroupViewModel,
) {
    uri?.let { viewModel.choosePicture(it.toString()) }
}

private fun choosePicture(viewModel: NewGroupViewModel, drawing: MutableState<Boolean>, picture: String) {
    // Closes the drawing surface before the picture is handed over, as a cancelled pick would.
    drawing.value = false
    viewModel.choosePicture(picture)
}

private fun dismissPictureDrawing(drawing: MutableState<Boolean>) {
    drawing.value = false
}

private fun openPictureChooser(choosing: MutableState<Boolean>) {
    choosing.value = true
}

private fun SemanticsPropertyReceiver.describePictureChooser(choosePicture: String) {
    contentDescription = choosePicture
}

private fun dismissPictureChooser(choosing: MutableState<Boolean>) {
    choosing.value = false
}

@Composable
internal fun ColumnScope.PictureStageDropdownItems(
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    choosing: MutableState<Boolean>,
    drawing: MutableState<Boolean>,
) {
    // Closes the chooser menu before launching the picker, so the menu is gone when the result
    // returns. The picker offers images only.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.nibi_photo_library)) },
        leadingIcon = { Icon(NibiIcons.Image, null) },
        onClick = {
            choosing.value = false
            pick.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        },
    )
    // Clears choosing and sets drawing together, so the menu and the drawing surface are never
    // both open.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.nibi_draw_own)) },
        leadingIcon = { Icon(NibiIcons.Sparkle, null) },
        onClick = {
            choosing.value = false
            drawing.value = true
        },
    )
}

@Composable
private fun ColumnScope.PictureStageFooter(
    state: NewGroupUiState,
    viewModel: NewGroupViewModel,
) {
    // Disabled while a group is being created or a picture is importing, so createGroup cannot
    // fire twice. While creating, the label also switches and a loading indicator shows.
    NibiPrimaryButton(
        text = stringResource(
            if (state.creating) R.string.new_group_creating
            else R.string.new_group_create,
        ),
        onClick = viewModel::createGroup,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.creating && !state.importingPicture,
        loading = state.creating,
    )
}
