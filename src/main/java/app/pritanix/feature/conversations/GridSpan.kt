package app.pritanix.feature.conversations

import app.pritanix.domain.home.TileSize

/** Where a tile sits on the grid: its column, row and size. */
internal data class GridSpan(val column: Int, val row: Int, val size: TileSize)
