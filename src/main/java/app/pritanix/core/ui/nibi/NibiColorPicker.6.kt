package app.pritanix.core.ui.nibi

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.ColourMath
import app.pritanix.domain.drawing.ColourPalette
import kotlin.math.roundToInt

/**
 * The saved palettes: pick a colour, add the active colour or remove
 * colours, reorder palettes by dragging, delete palettes and start new ones.
 */
@Composable
private fun PaletteList(
    palettes: List<ColourPalette>,
    current: Int,
    onPick: (Int) -> Unit,
    onAddCurrent: (String) -> Unit,
    onRemoveColour: (String, Int) -> Unit,
    onNewPalette: () -> Unit,
    onDeletePalette: (String) -> Unit,
    onMovePalette: (String, Int) -> Unit,
) {
    var editing by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Label(stringResource(R.string.colour_picker_tab_palettes))
        Spacer(Modifier.weight(1f))
        RoundButton(
            icon = NibiIcons.Pencil,
            label = stringResource(
                if (editing) R.string.colour_picker_done_editing
                else R.string.colour_picker_edit_palettes,
            ),
            onClick = { editing = !editing },
            selected = editing,
        )
    }

    // Which palette is being dragged, how far the finger has travelled, and
    // how far one row is from the next (row height plus the gap).
    var dragging by remember { mutableStateOf<String?>(null) }
    var dragBy by remember { mutableFloatStateOf(0f) }
    // Starts at 1 rather than 0, so the division for target never divides by zero before any row
    // is measured. Every row overwrites it, so all rows are taken to be the same height.
    var pitch by remember { mutableFloatStateOf(1f) }

    // Reordering by dragging the handle under the finger, down a column of
    // whole palettes. The colours inside a palette are not part of this —
    // they stay in the horizontal row they were in.
    val gap = with(LocalDensity.current) { 10.dp.toPx() }
    val origin = palettes.indexOfFirst { it.id == dragging }
    // Drop position: finger travel in whole rows, rounded, added to the starting index and clamped
    // to the list. With pitch 60 px, origin 1 and dragBy 130, 130 / 60 ≈ 2.17 rounds to 2, so
    // target is 3. It stays -1 while nothing is dragged.
    val target = if (origin < 0) -1
    else ((dragBy / pitch).roundToInt() + origin).coerceIn(0, palettes.lastIndex)

    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        palettes.forEachIndexed { paletteIndex, palette ->
            val isDragged = palette.id == dragging
            // The rows between the dragged row and the drop position slide
            // to open a gap there.
            val makeRoom = when {
                // With no drag, every row rests at 0. The dragged row is moved by dragBy instead.
                origin < 0 || isDragged -> 0f
                // Dragging down: the rows after the origin, up to and including the target, move
                // up one pitch into the space the dragged row left.
                origin + 1 <= paletteIndex && paletteIndex <= target -> -pitch
                // Dragging up: the rows from the target up to just before the origin move down one
                // pitch.
                target <= paletteIndex && paletteIndex < origin -> pitch
                else -> 0f
            }
            // Animating makeRoom makes rows slide into the gap instead of jumping.
            val shift by animateFloatAsState(makeRoom, label = "paletteRoom")
            val ownPalette = !palette.builtIn
            // The name comes from the list position, so it changes when palettes are reordered.
            val name = stringResource(
                R.string.colour_picker_palette_name,
                paletteIndex + 1,
            )

            Row(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { pitch = it.height + gap }
                    .zIndex(if (isDragged) 1f else 0f)
                    .graphicsLayer { translationY = if (isDragged) dragBy else shift }
                    .background(
                        if (isDragged) NibiColors.surface else Color.Transparent,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DragHandle(
                    name = stringResource(R.string.colour_picker_move_palette, name),
                    onStart = {
                        dragging = palette.id
                        dragBy = 0f
                    },
                    onDrag = { dragBy += it },
                    onEnd = {
                        if (target != origin) onMovePalette(palette.id, target)
                        dragging = null
                        dragBy = 0f
                    },
                )
                Row(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The palette is written out in full — every slot a
                    // colour belongs in, whether or not it is full yet. An
                    // empty slot is where the next colour goes: tap it to
                    // add the active colour to an own palette.
                    palette.slots.forEach { colour ->
                        if (colour == null) {
                            // On a built-in palette an empty slot ignores taps.
                            EmptySlot(30) { if (ownPalette) onAddCurrent(palette.id) }
                        } else {
                            Box {
                                val hex = ColourMath.toHex(colour)
                                // Selection compares colour values, so the same colour is marked
                                // in every palette that holds it.
                                PickerSwatch(
                                    colour = colour,
                                    selected = colour == current,
                                    contentDescription = stringResource(
                                        R.string.colour_picker_palette_colour, name, hex,
                                    ),
                                    size = 30,
                                    onClick = {
                                        if (ownPalette && editing) {
                                            // Edit mode: a tap on an own
                                            // palette's colour removes it.
                                            onRemoveColour(palette.id, colour)
                                        } else {
                                            onPick(colour)
                                        }
                                    },
                                )
                                if (editing && ownPalette) {
                                    RemoveBadge()
                                }
                            }
                        }
                    }

                    // Add the active colour — only on own palettes, not
                    // while editing colours out, and enabled only while the
                    // colour is not in it yet and a free slot remains.
                    if (ownPalette && !editing) {
                        // Disabled when the active colour is already present, which keeps a
                        // palette free of duplicates, or when no free slot is left.
                        AddTile(
                            enabled = current !in palette.colours &&
                                !palette.full,
                            onClick = { onAddCurrent(palette.id) },
                        )
                    }
                }

                if (editing && ownPalette) {
                    Spacer(Modifier.size(6.dp))
                    RoundButton(
                        icon = NibiIcons.Trash2,
                        label = stringResource(
                            R.string.colour_picker_delete_palette, name,
                        ),
                        onClick = { onDeletePalette(palette.id) },
                        tint = NibiColors.danger,
                    )
                }
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(CircleShape)
                .background(NibiColors.surface)
                .clickable(role = Role.Button, onClick = onNewPalette),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                NibiIcons.Plus,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = NibiColors.moss,
            )
            Spacer(Modifier.size(8.dp))
            Text(
                text = stringResource(R.string.colour_picker_new_palette),
                color = NibiColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}
