package app.pritanix.feature.conversations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The partner-tile adoption signal as a Boolean for each `uiState` value: whether the grafted
 * partner slot can be adopted.
 */
private class PartnerFlow(private val source: Flow<HomeUiState>) : Flow<Boolean> {
    /**
     * Collecting this collects source, turning each uiState value into exactly one Boolean.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect(PartnerSlotMapCollector(collector))
}
