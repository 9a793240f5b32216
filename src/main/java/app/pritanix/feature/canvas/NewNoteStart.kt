/*
 * Turns each way of starting a note into a short string and back, writing paper colours as
 * unsigned hexadecimal so that negative ARGB values round-trip.
 */
package app.pritanix.feature.canvas

/**
 * Where a new note comes from, with a string form to store it in.
 */
sealed interface NewNoteStart {
    data object Gallery : NewNoteStart
    data object Camera : NewNoteStart
    data class Paper(val argb: Int) : NewNoteStart

    /**
     * For example, Paper(-1) encodes as "paper:ffffffff".
     */
    fun encode(): String = when (this) {
        Gallery -> "gallery"
        Camera -> "camera"
        is Paper -> "paper:${argb.toUInt().toString(16)}"
    }

    companion object {
        fun decode(value: String?): NewNoteStart? = when {
            value == "gallery" -> Gallery
            value == "camera" -> Camera
            // A null value fails this test and falls to null, and so does any text after the
            // prefix that is not hex fitting in a UInt.
            value?.startsWith("paper:") == true -> value.removePrefix("paper:")
                .toUIntOrNull(16)?.let { Paper(it.toInt()) }
            else -> null
        }
    }
}
