/*
 * Stores each emitted set of home layout choices in the UI state and sets layoutLoaded, which the
 * settlement mapping requires before it produces any write.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.home.HomeLayoutChoices
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class LayoutChoicesCollector(private val viewModel: HomeViewModel) : FlowCollector<HomeLayoutChoices> {
    override suspend fun emit(choices: HomeLayoutChoices) {
        viewModel._uiState.update { it.copy(layoutChoices = choices, layoutLoaded = true) }
    }
}
