package app.pritanix.feature.canvas

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes a page's sticker images from their on-disk paths into the
 * [ImageBitmap]s the canvas draws.
 *
 * A file may have vanished or be corrupt, so whatever fails to decode is dropped
 * rather than thrown.
 */
fun decodeStickerImages(paths: Map<String, String>): Map<String, ImageBitmap> =
    paths.mapNotNull { (imageId, path) ->
        runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }
            .getOrNull()
            ?.let { imageId to it }
    }.toMap()
