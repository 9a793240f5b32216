package app.pritanix.domain.drawing

/**
 * A palette of colour slots: an occupied slot holds an ARGB colour, a `null`
 * slot is an empty one.
 */
data class ColourPalette(
    val id: String,
    val slots: List<Int?>,
    val builtIn: Boolean,
) {

    /** The colours actually placed, in slot order — for rendering a row of swatches. */
    val colours: List<Int> get() = slots.filterNotNull()

    /** True when every slot holds a colour. */
    val full: Boolean get() = null !in slots
}
