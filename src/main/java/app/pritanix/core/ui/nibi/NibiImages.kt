package app.pritanix.core.ui.nibi

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a local image file into a downsampled [ImageBitmap] off the main thread.
 * Returns null while decoding or on failure.
 */
@Composable
fun rememberLocalImage(path: String?, maxSidePx: Int = 1024): ImageBitmap? {
    val image by
        produceState<ImageBitmap?>(initialValue = null, key1 = path, key2 = maxSidePx) {
            // A null path skips decoding and leaves the state null.
            value = path?.let { decodeSampled(it, maxSidePx) }
        }
    return image
}

suspend fun decodeSampled(path: String, maxSidePx: Int): ImageBitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            // The first pass reads only the dimensions and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            val longest = maxOf(bounds.outWidth, bounds.outHeight)
            // A missing or undecodable file leaves the bounds non-positive, so it yields null.
            if (longest <= 0) return@runCatching null
            // Double the sample size while the halved side would still reach the target.
            var sample = 1
            // Example: longest 4000 with target 1024 stops at sample 2, a 2000 px decode.
            while (longest / (sample * 2) >= maxSidePx) sample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?.asImageBitmap()
        }.getOrNull()
    }
