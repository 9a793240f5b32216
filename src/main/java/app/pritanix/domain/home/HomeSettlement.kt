package app.pritanix.domain.home

/** A settled layout: the placed tiles plus the spots and sizes to remember. */
data class HomeSettlement(
    val placements: List<TilePlacement>,
    val spots: Map<String, TileSpot>,
    val autoSizes: Map<String, TileSize>,
)
