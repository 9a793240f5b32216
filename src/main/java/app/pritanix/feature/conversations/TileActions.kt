package app.pritanix.feature.conversations

import app.pritanix.domain.home.TilePlacement
import app.pritanix.domain.home.TileSize

/** The callbacks a tile uses, plus the ids of the pinned tiles. */
internal class TileActions(
    val open: (String) -> Unit,
    val newNote: (String) -> Unit,
    val continueLatest: (String) -> Unit,
    val remove: (HomeTile) -> Unit,
    val resizeFrom: (String, TileSize, Int, Int, Int) -> Unit,
    val unpin: (String) -> Unit,
    /** Layout preview for a resize in progress; null when there is none. */
    val previewResize: (String, TileSize, Int, Int, Int) -> List<TilePlacement>? = { _, _, _, _, _ -> null },
    val pinned: Set<String>,
)
