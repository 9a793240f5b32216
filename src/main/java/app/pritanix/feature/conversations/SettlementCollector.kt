/*
 * Persists each non-null settlement by passing its spots and auto sizes to the home layout's
 * settle; a null value means no write is needed, so it is skipped.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.home.HomeSettlement
import kotlinx.coroutines.flow.FlowCollector

internal class SettlementCollector(private val viewModel: HomeViewModel) : FlowCollector<HomeSettlement?> {
    override suspend fun emit(settled: HomeSettlement?) {
        if (settled != null) viewModel.homeLayout.settle(settled.spots, settled.autoSizes)
    }
}
