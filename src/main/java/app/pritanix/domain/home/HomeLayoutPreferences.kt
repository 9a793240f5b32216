package app.pritanix.domain.home

import kotlinx.coroutines.flow.Flow

/** Home layout memory. */
interface HomeLayoutPreferences {
    /**
     * Emits the whole remembered layout; each setter below updates one part, and settle supplies
     * spots and autoSizes together.
     */
    val choices: Flow<HomeLayoutChoices>

    /** Remembers a size choice for a tile. */
    suspend fun setSize(conversationId: String, size: TileSize)

    /** Pins a tile to an exact spot, or unpins it when [pin] is null. */
    suspend fun setPin(conversationId: String, pin: TilePin?)

    /** Sets the partner tile's slot, or clears it when null. */
    suspend fun setPartnerSlot(slot: Int?)

    /** Remembers where the layout settled. */
    suspend fun settle(spots: Map<String, TileSpot>, autoSizes: Map<String, TileSize>)
}
