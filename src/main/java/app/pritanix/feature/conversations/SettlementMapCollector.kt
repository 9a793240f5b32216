package app.pritanix.feature.conversations

import app.pritanix.domain.home.HomeSettlement
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [HomeUiState] to the settlement to persist, or null when nothing needs writing. */
internal class SettlementMapCollector(private val collector: FlowCollector<HomeSettlement?>) : FlowCollector<HomeUiState> {
    override suspend fun emit(state: HomeUiState) {
        var settlement: HomeSettlement? = null

        // Only settle once the layout store has loaded and the first conversation
        // snapshot has arrived, and pause settling while a partner tile is grafted on
        // (layout.partnerSlot is set).
        if (state.layoutLoaded && state.conversationsLoaded && state.layout.partnerSlot == null) {
            // Skip the write when the layout already matches the settlement.
            val settled = state.settlement
            // A difference in either spots or autoSizes writes both together from the settlement.
            if (settled.spots != state.layout.spots || settled.autoSizes != state.layout.autoSizes) settlement = settled
        }
        // Null is still emitted, so every state yields exactly one value downstream;
        // SettlementCollector ignores nulls.
        collector.emit(settlement)
    }
}
