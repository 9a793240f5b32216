/*
 * Keeps home-layout choices in one in-memory state flow that each setter rewrites through update,
 * so collectors of choices see every change; nothing outlives the instance.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.home.HomeLayoutChoices
import app.pritanix.domain.home.HomeLayoutPreferences
import app.pritanix.domain.home.TilePin
import app.pritanix.domain.home.TileSize
import app.pritanix.domain.home.TileSpot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** In-memory home-layout store. */
class MemoryHomeLayout : HomeLayoutPreferences {
    private val state = MutableStateFlow(HomeLayoutChoices())

    override val choices: MutableStateFlow<HomeLayoutChoices> = state

    /**
     * In setPin, by contrast, null removes the key.
     */
    override suspend fun setSize(
        conversationId: String,
        size: TileSize,
    ) = state.update { it.copy(sizes = it.sizes + (conversationId to size)) }

    /**
     * A null pin drops the conversation's entry; a non-null one replaces any existing pin for it.
     */
    override suspend fun setPin(
        conversationId: String,
        pin: TilePin?,
    ) = state.update { it.copy(pins = if (pin == null) it.pins - conversationId else it.pins + (conversationId to pin)) }

    override suspend fun setPartnerSlot(slot: Int?) = state.update { it.copy(partnerSlot = slot) }

    override suspend fun settle(
        spots: Map<String, TileSpot>,
        autoSizes: Map<String, TileSize>,
    ) {
        // Replaces spots and autoSizes wholesale rather than merging, so entries absent from the
        // arguments are dropped; sizes, pins and the partner slot are kept.
        state.update { it.copy(spots = spots, autoSizes = autoSizes) }
    }
}
