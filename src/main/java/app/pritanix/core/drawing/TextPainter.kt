package app.pritanix.core.drawing

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.WrittenText
import java.io.File
import kotlin.math.ceil
import kotlin.math.max

/**
 * Paints text stickers onto a canvas.
 *
 * Lays out with [StaticLayout] because `Canvas.drawText` draws one line at a time
 * and would not break or wrap lines.
 */
object TextPainter {

    /** A laid-out text block, ready to draw at any scale. */
    class Block(
        internal val layout: StaticLayout,
        val width: Float,
        val height: Float,
    ) {
        /**
         * Height is never below twice the vertical padding, so this never divides by zero.
         */
        val aspectRatio: Float get() = width / height
    }

    /** Em size in pixels. */
    const val TEXT_SIZE_PX = 96f

    /** The widest a line may get, in pixels. Longer lines wrap rather than overflow. */
    const val MAX_LINE_WIDTH_PX = 880

    const val PADDING_X_PX = 40f
    const val PADDING_Y_PX = 24f
    const val CORNER_RADIUS_PX = 36f

    // Laid-out blocks keyed by text and font, evicted in LRU order.
    private val blocks = object : LinkedHashMap<Pair<String, TextFont>, Block>(16, 0.75f, true) {
        // Runs after each insert, so the cache never holds more than BLOCK_CACHE_SIZE blocks.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Pair<String, TextFont>, Block>,
        ): Boolean = size > BLOCK_CACHE_SIZE
    }

    private const val BLOCK_CACHE_SIZE = 64

    /**
     * Equal text and font return the same Block, so its layout is shared between callers.
     */
    fun measure(text: String, font: TextFont): Block = synchronized(blocks) {
        blocks.getOrPut(text to font) { layOut(text, font) }
    }

    fun typeface(font: TextFont): Typeface = Fonts.typeface(font)

    fun aspectRatio(text: WrittenText): Float = measure(text.text, text.font).aspectRatio

    private fun layOut(text: String, font: TextFont): Block {
        val measure = TextPaint(
            Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG,
        ).apply {
            textSize = TEXT_SIZE_PX
            typeface = Fonts.typeface(font)
        }
        // The width the block wants: the widest line, capped. Never empty, so a line must exist.
        val wanted = text.lines().maxOf { ceil(measure.measureText(it)).toInt() }
        // Empty text measures 0, and the layout needs a positive width.
        val width = wanted.coerceIn(1, MAX_LINE_WIDTH_PX)

        val layout = StaticLayout.Builder.obtain(text, 0, text.length, measure, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .setLineSpacing(0f, 1f)
            .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .build()

        // The block is as wide as its widest line, not as wide as it was allowed to be.
        val drawn = (0 until layout.lineCount).maxOf { layout.getLineWidth(it) }
        return Block(
            layout = layout,
            width = max(drawn, CARET_WIDTH_PX) + PADDING_X_PX * 2,
            height = layout.height + PADDING_Y_PX * 2,
        )
    }

    private const val CARET_WIDTH_PX = 6f

    /**
     * Paints [sticker] at a point given as a fraction of the destination, scaled to a
     * fraction of its width. No-op for a sticker that is not text.
     */
    fun paint(
        canvas: Canvas,
        sticker: Sticker,
        width: Float,
        height: Float,
        caret: Boolean = false,
    ) {
        val content = sticker.text ?: return
        val block = measure(content.text, content.font)
        // Maps block pixels to destination pixels. A sticker width of 0.5 on a 1080-wide canvas
        // with a 780-wide block gives a scale of about 0.69.
        val scale = sticker.width * width / block.width
        // A zero or negative sticker width draws nothing.
        if (scale <= 0f) return

        val save = canvas.save()
        // Read these transforms bottom-up. The block is centered on the origin, scaled, then
        // rotated about its own center, and finally moved to the sticker's center.
        canvas.translate(sticker.center.x * width, sticker.center.y * height)
        canvas.rotate(sticker.rotationDegrees)
        canvas.scale(scale, scale)
        canvas.translate(-block.width / 2f, -block.height / 2f)

        content.backgroundArgb?.let { argb ->
            canvas.drawRoundRect(
                RectF(0f, 0f, block.width, block.height),
                CORNER_RADIUS_PX, CORNER_RADIUS_PX,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb },
            )
        }
        // Centers the layout, not just the drawn lines, inside the block. With a layout 880 wide
        // whose widest line is 700, the block is 780 wide and the offset is -50. The centered
        // lines start 90 into the layout, which puts them at 40, exactly the horizontal padding.
        canvas.translate((block.width - block.layout.width) / 2f, PADDING_Y_PX)
        // The layout is shared through the cache, so its paint color is set under a lock
        // at draw time.
        synchronized(block) {
            block.layout.paint.color = content.textArgb
            block.layout.draw(canvas)
        }
        if (caret) drawCaret(canvas, block, content.textArgb)
        canvas.restoreToCount(save)
    }

    private fun drawCaret(canvas: Canvas, block: Block, argb: Int) {
        val layout = block.layout
        val line = layout.lineCount - 1
        // With no text, the caret sits at the horizontal middle of the layout.
        val right = if (layout.text.isEmpty()) {
            layout.width / 2f
        } else {
            // One past the last character: the caret sits after the text, where the next
            // glyph would go, not on top of the one just typed.
            layout.getPrimaryHorizontal(layout.text.length)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb }
        // These coordinates are in layout space, matching the translation used for the text.
        canvas.drawRect(right, layout.getLineTop(line).toFloat(), right + CARET_WIDTH_PX, layout.getLineBottom(line).toFloat(), paint)
    }

    private object Fonts {
        private val loaded = HashMap<TextFont, Typeface>()

        fun typeface(font: TextFont): Typeface = synchronized(loaded) {
            loaded.getOrPut(font) { load(font) }
        }

        private fun file(font: TextFont): String = when (font) {
            TextFont.CLASSIC -> "inter_regular.ttf"
            TextFont.STRONG -> "inter_extrabold.ttf"
            TextFont.MODERN -> "montserrat_regular.ttf"
            TextFont.SERIF -> "playfair_display_medium.ttf"
            TextFont.TYPEWRITER -> "courier_prime_regular.ttf"
            TextFont.SCRIPT -> "dancing_script_semibold.ttf"
            TextFont.HANDWRITTEN -> "caveat_regular.ttf"
            TextFont.NEAT -> "patrick_hand_regular.ttf"
            TextFont.ROUNDED -> "fredoka_regular.ttf"
            TextFont.RETRO -> "pacifico_regular.ttf"
            TextFont.TALL -> "bebas_neue_regular.ttf"
            TextFont.PIXEL -> "press_start_2p_regular.ttf"
            TextFont.SKETCH -> "amatic_sc_bold.ttf"
            TextFont.BLOCK -> "bungee_regular.ttf"
            TextFont.GROOVY -> "righteous_regular.ttf"
        }

        /**
         * Any failure falls back to Typeface.DEFAULT, and that default is cached, so the font is
         * not tried again.
         */
        private fun load(font: TextFont): Typeface = runCatching {
            val data = TextPainter::class.java.getResourceAsStream("fonts/${file(font)}")?.use {
                it.readBytes()
            } ?: throw IllegalArgumentException("Missing font ${file(font)}")
            // The bundled font is copied to a temporary file and loaded from there.
            val cached = File.createTempFile("font-${font.name.lowercase()}", ".ttf")
            try {
                cached.writeBytes(data)
                Typeface.createFromFile(cached)
            } finally {
                // Runs whether or not creating the typeface succeeds.
                cached.delete()
            }
        }.getOrDefault(Typeface.DEFAULT)
    }
}
