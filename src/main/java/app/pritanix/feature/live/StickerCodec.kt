package app.pritanix.feature.live

import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.WrittenText
import app.pritanix.domain.live.LiveImageChunk
import app.pritanix.domain.live.LiveStickerOperation
import app.pritanix.feature.live.wire.EnvelopeDto
import app.pritanix.feature.live.wire.ImageFrameDto
import app.pritanix.feature.live.wire.PlacedTextDto
import app.pritanix.feature.live.wire.PointDto
import app.pritanix.feature.live.wire.StickerImageChunkDto
import app.pritanix.feature.live.wire.StickerPlaceDto
import app.pritanix.feature.live.wire.StickerWithdrawDto

/**
 * Turns a live-sticker operation or image chunk into a signaling [EnvelopeDto] extension
 * and back.
 *
 * The decoders return `null` for a payload they do not recognise rather than throwing.
 */
internal object StickerCodec {

    /**
     * The largest slice of image the sender puts in one envelope.
     */
    internal const val CHUNK_BYTES = 16 * 1024

    /** Copies [chunk] into an envelope. */
    fun encode(envelope: EnvelopeDto, chunk: LiveImageChunk): EnvelopeDto =
        envelope.copy(
            stickerImageChunk = StickerImageChunkDto(
                imageId = chunk.imageId,
                index = chunk.index,
                count = chunk.count,
                data = chunk.data,
            ),
        )

    /**
     * Splits [bytes] into the chunks a receiver needs to rebuild them, in order.
     *
     * An empty image has no chunks rather than one empty chunk.
     */
    fun chunks(imageId: String, bytes: ByteArray): List<LiveImageChunk> {
        if (bytes.isEmpty()) return emptyList()
        // Rounds up so a partial tail gets its own chunk: 40,000 bytes gives count 3, split as
        // 16,384, 16,384 and 7,232 bytes.
        val count = (bytes.size + CHUNK_BYTES - 1) / CHUNK_BYTES
        return (0 until count).map { index ->
            val from = index * CHUNK_BYTES
            // The last slice stops at the end of the array, and copyOfRange gives every chunk its
            // own array rather than a view of bytes.
            LiveImageChunk(
                imageId = imageId,
                index = index,
                count = count,
                data = bytes.copyOfRange(from, minOf(from + CHUNK_BYTES, bytes.size)),
            )
        }
    }

    /** Reads a part of an image back out of a signaling [envelope], or `null`. */
    fun decodeChunk(envelope: EnvelopeDto): LiveImageChunk? {
        val dto = envelope.stickerImageChunk ?: return null
        // A chunk without an image id cannot be matched to an image, so it is dropped.
        if (dto.imageId.isEmpty()) return null
        return LiveImageChunk(
            imageId = dto.imageId,
            index = dto.index,
            count = dto.count,
            data = dto.data,
        )
    }

    /** Copies [operation] into an envelope, leaving its image to be sent separately. */
    fun encode(envelope: EnvelopeDto, operation: LiveStickerOperation): EnvelopeDto =
        when (operation) {
            is LiveStickerOperation.Place -> envelope.copy(
                stickerPlace = StickerPlaceDto(
                    stickerId = operation.stickerId,
                    imageId = operation.imageId,
                    center = PointDto(operation.center.x, operation.center.y),
                    width = operation.width,
                    rotationDegrees = operation.rotationDegrees,
                    aspectRatio = operation.aspectRatio,
                    text = operation.text?.toDto(),
                    frame = operation.frame?.let { ImageFrameDto(it.argb, it.width, it.corner) },
                ),
            )
            is LiveStickerOperation.Withdraw -> envelope.copy(
                stickerWithdraw = StickerWithdrawDto(stickerId = operation.stickerId),
            )
        }

    /**
     * Reads an operation back out of a signaling [envelope], or `null` when it carries
     * neither of the two sticker payloads or one that fails its own invariants.
     */
    fun decode(envelope: EnvelopeDto): LiveStickerOperation? {
        // A place payload wins: an envelope carrying both a place and a withdraw decodes as the
        // place only.
        envelope.stickerPlace?.let { place ->
            val center = place.center ?: return null
            val writtenText = place.text?.toDomain()
            // A malformed operation is dropped here rather than left to the constructor.
            if (place.stickerId.isEmpty()) return null
            // A placed sticker needs an image or some written text; text that decoded to nothing
            // does not count.
            if (place.imageId.isEmpty() && writtenText == null) return null
            // Zero or negative sizes are rejected here, so they never reach the Place constructor.
            if (place.width <= 0f || place.aspectRatio <= 0f) return null
            return LiveStickerOperation.Place(
                stickerId = place.stickerId,
                imageId = place.imageId,
                center = NormalizedPoint(center.x, center.y),
                width = place.width,
                rotationDegrees = place.rotationDegrees,
                aspectRatio = place.aspectRatio,
                text = writtenText,
                frame = place.frame?.let { ImageFrame.of(it.argb, it.width, it.corner) },
            )
        }
        // Reached only when the envelope has no place payload.
        envelope.stickerWithdraw?.let { withdraw ->
            if (withdraw.stickerId.isEmpty()) return null
            return LiveStickerOperation.Withdraw(stickerId = withdraw.stickerId)
        }
        // The envelope carries neither sticker payload.
        return null
    }

}
