/*
 * Holds integer codes naming the text fonts, as plain Int constants rather than an enum.
 */
package app.pritanix.data.revision

internal object TextFontDto {
    /**
     * Zero means no font chosen; the named fonts run from 1 to 15 without gaps.
     */
    const val TEXT_FONT_UNSPECIFIED = 0
    const val TEXT_FONT_CLASSIC = 1
    const val TEXT_FONT_STRONG = 2
    const val TEXT_FONT_MODERN = 3
    const val TEXT_FONT_SERIF = 4
    const val TEXT_FONT_TYPEWRITER = 5
    const val TEXT_FONT_SCRIPT = 6
    const val TEXT_FONT_HANDWRITTEN = 7
    const val TEXT_FONT_NEAT = 8
    const val TEXT_FONT_ROUNDED = 9
    const val TEXT_FONT_RETRO = 10
    const val TEXT_FONT_TALL = 11
    const val TEXT_FONT_PIXEL = 12
    const val TEXT_FONT_SKETCH = 13
    const val TEXT_FONT_BLOCK = 14
    const val TEXT_FONT_GROOVY = 15
}
