package app.pritanix.feature.canvas

import kotlinx.coroutines.delay

/**
 * Put the active sticker's placement on the wire after an optional wait.
 */
internal suspend fun CanvasViewModel.sharePlacement(wait: Long) {
    if (wait > 0) delay(wait)
    // Read after the wait, so the sticker active then is shared, or nothing if it was cleared.
    val sticker = _uiState.value.activeSticker ?: return
    val words = sticker.text?.text
    if (words != null && words.isBlank()) return  // a text sticker with blank text is not shared
    placementSharedAt = System.currentTimeMillis()
    live.sticker(sticker)
}
