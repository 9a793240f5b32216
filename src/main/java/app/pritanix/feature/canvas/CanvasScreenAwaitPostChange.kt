package app.pritanix.feature.canvas

import kotlinx.coroutines.flow.first

/**
 * Waits until either [CanvasUiState.postGeneration] moved away from [before]
 * or [CanvasUiState.posting] is false.
 */
private suspend fun awaitPostChange(viewModel: CanvasViewModel, before: Int): CanvasUiState =
    viewModel.uiState.first { it.postGeneration != before || !it.posting }
