package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.NormalizedPoint

/**
 * Where a sticker lands: the canvas centre when there's no selection,
 * otherwise the selection centre clamped so the sticker box stays
 * fully on the canvas.
 */
fun stickerCentre(
    selectionCentre: NormalizedPoint?,
    bitmapAspect: Float,
    canvasAspect: Float,
    width: Float = 0.4f,
): NormalizedPoint {
    if (selectionCentre == null) return NormalizedPoint(0.5f, 0.5f)
    val halfWidth = width / 2f
    // Converts the sticker height into canvas-height units: width 0.4, bitmapAspect 2,
    // canvasAspect 0.5 gives halfHeight 0.05.
    val halfHeight = (width / bitmapAspect) * canvasAspect / 2f
    // A box at least as large as the canvas is centred; above 0.5, coerceIn would get an empty
    // range and throw.
    fun clamp(
        value: Float,
        half: Float,
    ) = if (half >= 0.5f) 0.5f else value.coerceIn(half, 1f - half)
    return NormalizedPoint(
        clamp(selectionCentre.x, halfWidth),
        clamp(selectionCentre.y, halfHeight),
    )
}
