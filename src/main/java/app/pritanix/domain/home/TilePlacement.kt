package app.pritanix.domain.home

/** One tile, placed. */
data class TilePlacement(
    val id: String,
    val page: Int,
    val column: Int,
    val row: Int,
    val size: TileSize,
)
