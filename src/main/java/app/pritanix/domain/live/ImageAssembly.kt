package app.pritanix.domain.live

/**
 * Reassembles [LiveImageChunk]s into whole images. Each [accept] returns the next
 * assembly state.
 *
 * Bounds: ≤[MAX_PENDING] images in flight (oldest evicted first), ≤[MAX_PIECES]
 * chunks each, ≤[MAX_PIECE_BYTES] per chunk — any other chunk is dropped.
 */
internal data class ImageAssembly(
    private val partial: Map<String, Pieces> = emptyMap(),
) {
    data class Pieces(
        val count: Int,
        val received: Map<Int, ByteArray>,
    )

    /** Folds [chunk] in; returns the updated assembly and the completed image bytes, if any. */
    fun accept(chunk: LiveImageChunk): Pair<ImageAssembly, ByteArray?> {
        /**
         * A count of zero or above 512 is dropped, capping one image at 512 × 32 KiB = 16 MiB.
         */
        if (chunk.count !in 1..MAX_PIECES) return this to null
        if (chunk.index !in 0 until chunk.count) return this to null
        if (chunk.data.size > MAX_PIECE_BYTES) return this to null
        /**
         * A chunk whose count differs from the stored one restarts the image and drops the pieces
         * held so far.
         */
        val current = (partial[chunk.imageId]?.takeIf { it.count == chunk.count })
            ?: Pieces(chunk.count, emptyMap())
        /**
         * A repeated index replaces the earlier bytes and does not count twice.
         */
        val merged = Pieces(chunk.count, current.received + (chunk.index to chunk.data))
        if (merged.received.size < chunk.count) {
            // Evict the oldest image: map order is insertion order.
            var evicted = partial - chunk.imageId
            // Removing and re-adding the current image moves it to the end, so a recently updated
            // image is the last evicted.
            if (evicted.size >= MAX_PENDING) evicted = evicted.entries.drop(1).associate { it.key to it.value }
            return copy(partial = evicted + (chunk.imageId to merged)) to null
        }
        val out = ByteArray(merged.received.values.sumOf { it.size })
        var at = 0
        /**
         * Pieces are joined by index, not by arrival; size equal to count with every index in
         * range means each index is present.
         */
        for (i in 0 until chunk.count) {
            val piece = merged.received.getValue(i)
            piece.copyInto(out, at)
            at += piece.size
        }
        return copy(partial = partial - chunk.imageId) to out
    }

    /** Forgets everything in flight. */
    fun clear(): ImageAssembly = ImageAssembly()

    companion object {
        /** Simultaneous images in flight. */
        const val MAX_PENDING = 8

        /** Chunks per image. */
        const val MAX_PIECES = 512

        /** Bytes per chunk. */
        const val MAX_PIECE_BYTES = 32 * 1024
    }
}
