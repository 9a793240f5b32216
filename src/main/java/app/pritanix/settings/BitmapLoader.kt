package app.pritanix.settings

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes the image file at [path]; null if it cannot be decoded or decoding throws. */
internal suspend fun loadBitmap(path: String): ImageBitmap? = runCatching {
    // decodeFile yields null for unreadable images; runCatching turns any thrown exception into
    // null as well.
    BitmapFactory.decodeFile(path)?.asImageBitmap()
}.getOrNull()
