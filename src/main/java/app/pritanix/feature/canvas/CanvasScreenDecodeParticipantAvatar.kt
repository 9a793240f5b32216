package app.pritanix.feature.canvas

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes the avatar at a quarter of its size; null if decoding fails. */
private fun decodeParticipantAvatar(path: String): ImageBitmap? = runCatching {
    // inSampleSize 4 divides each side by four, so 400x400 decodes as 100x100.
    BitmapFactory
        .decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 4 })
        ?.asImageBitmap()
}.getOrNull()
