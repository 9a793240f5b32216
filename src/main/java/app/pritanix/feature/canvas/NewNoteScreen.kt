package app.pritanix.feature.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.nibi.NibiActionOverlay
import app.pritanix.core.ui.nibi.NibiFab
import app.pritanix.core.ui.nibi.NibiIcons
import app.pritanix.core.ui.nibi.NibiOverlayCard

/**
 * The full-screen "new note" chooser: a plain page with its top and bottom bands behind the
 * new-note overlay. Taking a picture, choosing a photo or starting a blank page with the chosen
 * paper colour each go to their callback; [onDismiss] closes the chooser.
 */
@Composable
fun NewNoteScreen(
    onTakePicture: () -> Unit,
    onChoosePhoto: () -> Unit,
    onBlank: (paper: Int) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    importing: Boolean = false,
    error: String? = null,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(NibiColors.background),
    ) {
        // A page behind the actions: top band, empty page, bottom band.
        Column(Modifier.fillMaxSize()) {
            // The background comes before statusBarsPadding, so the colour also fills the status
            // bar area and the 56dp height is added below it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(NibiColors.backgroundSecondary)
                    .statusBarsPadding()
                    .height(56.dp),
            )
            // The weight takes whatever height the two bands leave.
            Box(Modifier.weight(1f).fillMaxWidth())
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(NibiColors.backgroundSecondary)
                    .navigationBarsPadding()
                    .height(bottomBandHeight),
            )
        }

        NewNoteChooser(
            onTakePicture = onTakePicture,
            onChoosePhoto = onChoosePhoto,
            onBlank = onBlank,
            onDismiss = onDismiss,
            importing = importing,
            error = error,
        )
    }
}

/**
 * The "new note" overlay: the three action rows with the paper swatches, plus a close button
 * when [showFab] is set and the overlay isn't [centred]. [bottomOffset] is the overlay's
 * distance from the bottom.
 */
@Composable
fun NewNoteChooser(
    onTakePicture: () -> Unit,
    onChoosePhoto: () -> Unit,
    onBlank: (paper: Int) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    showFab: Boolean = true,
    centred: Boolean = false,
    bottomOffset: Dp = bottomBandHeight + 8.dp,
    transformOrigin: TransformOrigin = TransformOrigin(0.5f, 1f),
    initialScale: Float = 0.9f,
    importing: Boolean = false,
    error: String? = null,
) {
    // The paper colour shared by the Blank row, the swatches and the picker.
    val choice = rememberNewNoteChoice()
    Box(modifier.fillMaxSize()) {
        // onBlank reads choice.paper when the row is tapped, not when composed, so the latest
        // swatch or picked colour reaches the callback.
        NibiActionOverlay(
            visible = visible,
            title = stringResource(R.string.new_note_title),
            rows = newNoteRows(
                importing = importing,
                error = error,
                onTakePicture = onTakePicture,
                onChoosePhoto = onChoosePhoto,
                onBlank = { onBlank(choice.paper) },
            ),
            onDismiss = onDismiss,
            bottomOffset = bottomOffset,
            transformOrigin = transformOrigin,
            initialScale = initialScale,
            footer = { PaperRow(choice) },
            centred = centred,
        )

        // The close button shows only for the shown non-centred overlay with a FAB.
        if (showFab && !centred && visible) {
            NibiFab(
                expanded = true,
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = (bottomBandHeight - 64.dp) / 2),
                expandedDescription = stringResource(R.string.new_note_close),
            )
        }
    }

    // Composed beside the overlay Box rather than inside it, and regardless of visible; it shares
    // choice with the rows, so a picked colour marks the custom swatch and feeds the Blank row.
    PaperPicker(choice)
}

/**
 * The new-note options as an *inline* card, without a scrim.
 */
@Composable
fun NewNoteOptionsCard(
    onStart: (NewNoteStart) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each card keeps its own paper choice, separate from any NewNoteChooser.
    val choice = rememberNewNoteChoice()
    NibiOverlayCard(
        rows = newNoteRows(
            importing = false,
            error = null,
            onTakePicture = { onStart(NewNoteStart.Camera) },
            onChoosePhoto = { onStart(NewNoteStart.Gallery) },
            onBlank = { onStart(NewNoteStart.Paper(choice.paper)) },
        ),
        title = stringResource(R.string.new_note_title),
        modifier = modifier,
        footer = { PaperRow(choice) },
    )
    PaperPicker(choice)
}

/**
 * The rows are not remembered; they are rebuilt on each recomposition, so changes to importing and
 * error show at once.
 */
@Composable
private fun newNoteRows(
    importing: Boolean,
    error: String?,
    onTakePicture: () -> Unit,
    onChoosePhoto: () -> Unit,
    onBlank: () -> Unit,
): List<app.pritanix.core.ui.nibi.NibiOverlayRow> = listOf(
    app.pritanix.core.ui.nibi.NibiOverlayRow(
        icon = NibiIcons.camera,
        title = stringResource(R.string.new_note_take_photo),
        helper = stringResource(R.string.new_note_take_photo_helper),
        enabled = !importing,
        onClick = onTakePicture,
    ),
    app.pritanix.core.ui.nibi.NibiOverlayRow(
        icon = NibiIcons.image,
        title = stringResource(
            if (importing) R.string.new_note_opening_photo else R.string.new_note_choose_photo,
        ),
        // An import error replaces the usual helper text.
        helper = error ?: stringResource(R.string.new_note_choose_photo_helper),
        enabled = !importing,
        onClick = onChoosePhoto,
    ),
    app.pritanix.core.ui.nibi.NibiOverlayRow(
        icon = NibiIcons.brush,
        title = stringResource(R.string.new_note_blank),
        helper = stringResource(R.string.new_note_blank_helper),
        enabled = !importing,
        onClick = onBlank,
    ),
)

/** Remembers the paper choice across recreation; only the paper colour is saved. */
@Composable
private fun rememberNewNoteChoice(): NewNoteChoice {
    // The Saver stores a single Int so it fits the saved-state bundle; restore builds a fresh
    // NewNoteChoice from it.
    val saver = androidx.compose.runtime.saveable.Saver<NewNoteChoice, Int>(
        save = { it.paper },
        restore = { NewNoteChoice(it) },
    )
    // The packed ARGB literal is a Long because its alpha byte sets the top bit, so toInt() wraps
    // it to a negative Int, the same Int form the palette comparisons in PaperRow use.
    return androidx.compose.runtime.saveable.rememberSaveable(saver = saver) { NewNoteChoice(0xFF1B1B1F.toInt()) }
}

@Composable
private fun PaperRow(choice: NewNoteChoice) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PaperPalette.colours.forEach { colour ->
            PaperSwatch(
                Modifier.background(Color(colour)), chosen = colour == choice.paper,
                name = stringResource(PaperPalette.nameOf(colour))) { choice.paper = colour }
        }
        // A paper outside the palette moves the chosen mark to the last swatch, which then shows
        // that colour instead of the rainbow, so exactly one swatch is chosen when the palette
        // colours are distinct.
        val custom = !PaperPalette.colours.contains(choice.paper)
        PaperSwatch(
            if (custom) Modifier.background(Color(choice.paper))
            else Modifier.background(Brush.sweepGradient(listOf(
                Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red))),
            chosen = custom, name = stringResource(R.string.paper_custom_colour),
        ) { choice.pickingColour = true }
    }
}

@Composable
private fun PaperPicker(choice: NewNoteChoice) {
    // Returning early drops the sheet from composition, so it closes whenever pickingColour is
    // cleared.
    if (!choice.pickingColour) return
    // Picking a colour sets the paper and closes the sheet.
    ColourPickerSheet(
        initial = choice.paper,
        live = false,
        onChosen = {
            choice.paper = it
            choice.pickingColour = false
        },
        onDismiss = { choice.pickingColour = false },
    )
}

/**
 * The border and clickable apply to the full 40dp circle before the inner padding, so the whole
 * slot takes taps; the fill is 40 − 2×5 = 30dp wide when chosen and 36dp otherwise.
 */
@Composable
private fun PaperSwatch(fill: Modifier, chosen: Boolean, name: String, onClick: () -> Unit) {
    // The chosen ring sits on a transparent slot so both states occupy the same 40dp and
    // the row doesn't shift when the choice moves.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .then(if (chosen) Modifier.border(3.dp, NibiColors.moss, CircleShape) else Modifier)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                // Together with Role.RadioButton, these let accessibility services read each
                // swatch by name and announce which one is selected.
                contentDescription = name
                selected = chosen
            }
            .padding(if (chosen) 5.dp else 2.dp)
            .clip(CircleShape)
            .then(fill)
            .border(1.dp, NibiColors.border, CircleShape),
    )
}
