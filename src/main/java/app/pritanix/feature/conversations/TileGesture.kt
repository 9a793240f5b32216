package app.pritanix.feature.conversations

import androidx.compose.ui.geometry.Offset

/** Callbacks for the press and drag on a tile. */
internal class TileGesture(
    val open: () -> Unit,
    val follow: (Float) -> Unit,
    val release: (Float) -> Unit,
    val lift: (grabOffset: Offset) -> Unit,
    val carry: (Offset) -> Unit,
    val drop: (windowPosition: Offset) -> Unit,
)
