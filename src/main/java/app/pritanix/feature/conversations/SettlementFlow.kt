package app.pritanix.feature.conversations

import app.pritanix.domain.home.HomeSettlement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The settlement placement ([HomeSettlement]) to persist for each `uiState` value, or null when the
 * layout needs no write.
 */
internal class SettlementFlow(private val source: Flow<HomeUiState>) : Flow<HomeSettlement?> {
    /**
     * Each collect wraps the given collector and collects source, mapping uiState values
     * one-to-one.
     */
    override suspend fun collect(collector: FlowCollector<HomeSettlement?>) = source.collect(SettlementMapCollector(collector))
}
