package app.pritanix.domain.home

/** Everything the device remembers about the Home layout. */
data class HomeLayoutChoices(
    val sizes: Map<String, TileSize> = emptyMap(),
    val pins: Map<String, TilePin> = emptyMap(),
    /** Partner-tile slot index, or null when none is set. */
    val partnerSlot: Int? = null,
    /** Last settled freeform positions. */
    val spots: Map<String, TileSpot> = emptyMap(),
    /** Last settled system sizes. */
    val autoSizes: Map<String, TileSize> = emptyMap(),
)
