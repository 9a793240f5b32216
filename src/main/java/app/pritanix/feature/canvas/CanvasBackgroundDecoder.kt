package app.pritanix.feature.canvas

import androidx.compose.ui.graphics.ImageBitmap
import app.pritanix.core.ui.nibi.decodeSampled
import kotlinx.coroutines.CoroutineScope

/** Decodes the background image at [source] with [decodeSampled]; null if decoding fails. */
private class CanvasBackgroundDecoder(
    private val source: String,
) {
    /**
     * runCatching also catches CancellationException, so a cancelled decode returns null.
     */
    suspend operator fun CoroutineScope.invoke(): ImageBitmap? =
        runCatching { decodeSampled(source, 2048) }.getOrNull()
}
