package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.error.AppResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CanvasViewModel(
    private val stickers: StickerRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CanvasUiState())

    // Resolves image paths for the stickers in use and publishes them into the UI state.
    private suspend fun resolveStickerPaths() {
        val visibleStickers = _uiState.value.draft.visibleStickers +
            _uiState.value.remote.stickers +
            listOfNotNull(_uiState.value.activeSticker)
        val neededIds = visibleStickers
            .filter { it.hasImage }
            .map { it.imageId }
            .distinct()
        // Cached paths are reused; only missing ones hit the repository, and a non-success result
        // leaves that image out.
        val resolved = neededIds.mapNotNull { imageId ->
            val path = _uiState.value.stickerPaths[imageId]
                ?: (stickers.path(imageId) as? AppResult.Success<*>)?.value as String?
            path?.let { imageId to it }
        }.toMap()
        // Replaces the whole map, so paths for stickers no longer in use are dropped.
        _uiState.update { current -> current.copy(stickerPaths = resolved) }
    }
}
