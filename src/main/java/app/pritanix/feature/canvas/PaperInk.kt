package app.pritanix.feature.canvas

/** Papers with a luminance below this are dark and take white ink. */
const val DARK_PAPER = 0.2

/** White ink, for dark papers. */
const val WHITE_INK = -1

/** Which ink is readable on a paper of this [luminance]. */
fun inkFor(luminance: Double): Int = if (luminance < DARK_PAPER) WHITE_INK else 0xFF1B1B1F.toInt()

/**
 * The luminance of a paper colour, read as opaque. No colour is treated as white.
 */
fun paperLuminance(argb: Int?): Double = app.pritanix.core.ui.ColourMath.luminance((argb ?: WHITE_INK) or 0xFF000000.toInt())

/**
 * The mean luminance of the photo at [path], read from a small subsampled decode.
 *
 * Null when the file cannot be decoded.
 */
fun photoLuminance(path: String): Double? {
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeFile(path, bounds)
    // A bounds-only decode returns no bitmap and only fills in the size; a size of zero or less
    // means the file is not decodable.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    // Halve the longest edge while it stays at least 32 pixels.
    var sample = 1
    // For example, for 4000x3000, sample goes to 64 (4000/128 = 31 < 32), so the decode is about
    // 62x46.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 32) sample *= 2
    val small =
        android.graphics.BitmapFactory.decodeFile(
            path,
            android.graphics.BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

    return try {
        val pixels = IntArray(small.width * small.height)
        small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
        // Alpha is forced opaque, so transparent pixels count by their colour alone.
        pixels.sumOf { app.pritanix.core.ui.ColourMath.luminance(it or 0xFF000000.toInt()) } / pixels.size
    } finally {
        // Frees the bitmap's pixels even when reading them throws.
        small.recycle()
    }
}
