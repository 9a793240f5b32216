/*
 * Holds a text sticker's editing state and builds its WrittenText, folding boxOpacity into the
 * background colour; with no background, the background stays null.
 */
package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.WrittenText
import kotlin.math.roundToInt

data class TextWriting(
    val stickerId: String,
    val text: String = "",
    val font: TextFont = TextFont.CLASSIC,
    val textArgb: Int = 0xFF1B1B1F.toInt(),
    val backgroundArgb: Int? = null,
    val boxOpacity: Float = 1f,
) {
    val written: WrittenText
        get() = WrittenText(
            text = text,
            font = font,
            textArgb = textArgb,
            // The box opacity replaces the background colour's alpha channel.
            backgroundArgb = backgroundArgb?.let {
                // An opacity of 0.5 gives 127.5, which rounds to 128 (0x80); opacities outside
                // 0..1 are clamped to 0..255.
                val alpha = (boxOpacity * 0xFF).roundToInt().coerceIn(0, 0xFF)
                (alpha shl 24) or (it and 0xFFFFFF)
            },
        )
}
