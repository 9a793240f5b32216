package app.pritanix.feature.conversations

import kotlinx.coroutines.flow.FlowCollector

/** True when a partner slot is set and a partner tile is among the tiles. */
internal class PartnerSlotMapCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<HomeUiState> {
    override suspend fun emit(state: HomeUiState) {
        // Emits for every state, so each true value reaches PartnerReadyCollector, including
        // repeats.
        val ready = state.layout.partnerSlot != null && state.tiles.any { it.isPartner }
        collector.emit(ready)
    }
}
