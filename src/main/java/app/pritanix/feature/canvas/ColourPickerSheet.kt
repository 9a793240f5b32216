package app.pritanix.feature.canvas

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiColorPicker

/**
 * The colour picker as a bottom sheet, with a recent-colours strip and saved palettes.
 *
 * When `live`, every change is previewed through [onPreview], and dragging the sheet down commits the
 * last colour if it differs from `initial`. Otherwise it is a one-shot pick and a drag-down just dismisses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColourPickerSheet(
    initial: Int,
    live: Boolean,
    onChosen: (Int) -> Unit,
    onDismiss: () -> Unit,
    onPreview: (Int) -> Unit = {},
    onPickFromDrawing: (() -> Unit)? = null,
    viewModel: ColourPickerViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so these stop updating while the host is below STARTED.
    val recent by viewModel.recent.collectAsStateWithLifecycle()
    val palettes by viewModel.palettes.collectAsStateWithLifecycle()
    viewModel.shownId.collectAsStateWithLifecycle().value
    // Keyed on initial, so a new starting colour resets the tracked pick. The dismiss check
    // compares against that same initial, so an unchanged live sheet dismisses rather than
    // commits.
    var last by remember(initial) { mutableIntStateOf(initial) }

    // Both commit paths record the colour through viewModel.used before onChosen. A dismiss that
    // commits never calls onDismiss.
    ModalBottomSheet(
        // Drag-down commits a changed live pick, else discards.
        onDismissRequest = {
            if (live && last != initial) { viewModel.used(last); onChosen(last) } else onDismiss()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),   // opens fully expanded
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = NibiColors.backgroundSecondary,
    ) {
        // Done commits in either mode, even when the colour equals initial, and never calls
        // onDismiss.
        NibiColorPicker(
            initial = initial,
            recent = recent,
            palettes = palettes,
            // Tracks the last colour; previews it only when live.
            onPreview = { last = it; if (live) onPreview(it) },
            onConfirm = { hex -> viewModel.used(hex); onChosen(hex) },
            onAddColour = viewModel::add,
            addedAlready = viewModel::addedAlready,
            onAddColourTo = viewModel::addTo,
            onRemoveColour = { id, index ->
                palettes.firstOrNull { it.id == id }?.slots?.getOrNull(index)?.let { viewModel.remove(id, it) }
            },
            onNewPalette = viewModel::newPalette,
            onDeletePalette = viewModel::delete,
            onMovePalette = { id, delta ->
                val at = palettes.indexOfFirst { it.id == id }
                if (at >= 0) viewModel.move(id, at + delta)
            },
            onPickFromDrawing = onPickFromDrawing,
            // Live picking confirms with "Done"; a one-shot pick with "Use".
            confirmLabel = stringResource(if (live) R.string.colour_done else R.string.colour_use),
        )
    }
}
