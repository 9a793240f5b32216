package app.pritanix.domain.home

/**
 * The spot a tile occupies in the grid: its [page] and the cell given by [column] and [row].
 */
data class TileSpot(
    val page: Int,
    val column: Int,
    val row: Int,
)
