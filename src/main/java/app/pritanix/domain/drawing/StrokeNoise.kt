package app.pritanix.domain.drawing

/**
 * The texture an organic tool lays down, seeded by [Stroke.strokeId] so the
 * same stroke always gets the same sequence of values.
 */
internal class StrokeNoise(strokeId: String) {
    private var state = seed(strokeId)

    /** The next value, in -1..1. */
    fun next(): Float {
        // Xorshift with shifts 13, 17 and 5. A zero state would stay zero forever, which is why
        // seed never returns zero.
        var x = state
        x = x xor (x shl 13)
        x = x xor (x ushr 17)
        x = x xor (x shl 5)
        state = x
        // The top 24 bits divided by 2^24 give 0 up to but not including 1. For example, 8_388_608
        // gives 0.5, which maps to 0.
        return (x ushr 8) / 16_777_216f * 2f - 1f
    }

    companion object {
        /**
         * FNV-1a over the UTF-8 bytes of [strokeId]; a zero hash is replaced so
         * the xorshift state never starts at zero.
         */
        fun seed(strokeId: String): Int {
            var hash = 0x811c9dc5.toInt()
            for (byte in strokeId.encodeToByteArray()) {
                hash = (hash xor (byte.toInt() and 0xff)) * 0x01000193
            }
            return hash.takeIf { it != 0 } ?: 0x9e3779b9.toInt()
        }
    }
}
