package app.pritanix.feature.canvas

import android.graphics.BitmapFactory
import app.pritanix.domain.drawing.Sticker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decode every picture sticker off the main thread and cache the bitmap by image id.
 *
 * A missing path or a failed decode is cached as null.
 */
internal suspend fun CanvasViewModel.warmPictures(pictures: List<Sticker>, paths: Map<String, String>) {
    for (sticker in pictures) {
        // Decodes run one at a time on Dispatchers.Default; each result is cached back on the
        // caller's context.
        val decoded = withContext(Dispatchers.Default) {
            // decodeFile returns null for an undecodable file, and runCatching turns a thrown
            // error into null as well.
            paths[sticker.imageId]?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
        }
        stickerBitmaps.put(sticker.imageId, decoded)
    }
}
