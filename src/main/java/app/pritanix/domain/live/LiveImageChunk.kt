package app.pritanix.domain.live

/** One chunk, at [index] of [count], of the image identified by [imageId]. */
data class LiveImageChunk(
    val imageId: String,
    val index: Int,
    val count: Int,
    val data: ByteArray,
) {
    // Compares the byte payload by content, not by reference.
    override fun equals(other: Any?): Boolean =
        this === other || other is LiveImageChunk &&
            imageId == other.imageId &&
            index == other.index && count == other.count &&
            data.contentEquals(other.data)

    /**
     * Hashes the same fields equals compares, with data by content, so equal chunks hash alike.
     */
    override fun hashCode(): Int =
        ((imageId.hashCode() * 31 + index) * 31 + count) * 31 + data.contentHashCode()
}
