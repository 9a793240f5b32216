package app.pritanix.data.revision

import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.drawing.marksOf
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Turns a cell's strokes and stickers to and from binary-ProtoBuf revision deltas.
 */
object RevisionCodec {

    private val protobuf = ProtoBuf {
        // Skip default-valued fields on the wire.
        encodeDefaults = false
    }

    /**
     * Encodes the drawing as a binary-ProtoBuf [RevisionDeltaDto], in the single composited order
     * [order] (see [marksOf]).
     */
    fun encode(
        aspectRatio: CanvasAspectRatio,
        strokes: List<Stroke>,
        stickers: List<Sticker> = emptyList(),
        order: List<EditKind> = emptyList(),
    ): ByteArray {
        // Erasers have no wire form: only drawn ink is encoded, and the matching order slots are
        // dropped in lockstep (see orderOf).
        val ink = strokes.filter { it.tool != Tool.ERASER }
        // Sticker image part indexes enumerate the stickers that have an image, in list order.
        val imageParts = stickers.filter { it.hasImage }
        // Indexes count only the stickers with an image, in list order: for [A with image, B
        // without, C with image] this gives A→0 and C→1. If two stickers share an id, the later
        // index wins.
        val imageIds = imageParts.withIndex().associate { (index, sticker) -> sticker.stickerId to index }

        val operations = marksOf(ink, stickers, orderOf(order, strokes, ink)).map { mark ->
            when (mark) {
                is Mark.Ink -> OperationDto(stroke = mark.stroke.toDto())
                is Mark.Image -> {
                    // A written word rides the same delta as an image sticker, but under its own variant
                    // carrying the text and colours rather than an image reference.
                    val text = mark.sticker.text
                    // A sticker with text is always written as a text operation, even if it also
                    // has an image.
                    if (text != null) {
                        OperationDto(text = mark.sticker.toTextDto(text))
                    } else {
                        // Every sticker without text that reaches here must have an image, or
                        // getValue throws.
                        OperationDto(image = mark.sticker.toDto(partIndex = imageIds.getValue(mark.sticker.stickerId)))
                    }
                }
            }
        }
        return protobuf.encodeToByteArray(
            RevisionDeltaDto.serializer(),
            RevisionDeltaDto(
                formatVersion = CURRENT_DELTA_VERSION,
                canvas = CanvasAspectRatioDto(aspectRatio.width, aspectRatio.height),
                operations = operations,
            ),
        )
    }

    /**
     * Returns [order] unchanged unless its stroke slots describe exactly [strokes] and some of them
     * were dropped from [kept]; in that case the slots of the dropped (eraser) strokes are removed.
     */
    private fun orderOf(order: List<EditKind>, strokes: List<Stroke>, kept: List<Stroke>): List<EditKind> {
        // Leaves the order untouched unless it has exactly one stroke slot per stroke. The default
        // empty order is returned as is whenever there are strokes.
        if (order.count { it == EditKind.STROKE } != strokes.size) return order
        // With no erasers, every stroke slot is kept.
        if (kept.size == strokes.size) return order
        // An eraser occupies a slot in [order] but is dropped from [kept]: skip stroke slots in
        // lockstep.
        val keepStroke = strokes.map { it.tool != Tool.ERASER }.iterator()
        // Short-circuiting advances the iterator only on stroke slots, and the count check above
        // keeps it from running dry. For example, [STROKE, STICKER, STROKE] with strokes [pen,
        // eraser] becomes [STROKE, STICKER].
        return order.filter { it != EditKind.STROKE || keepStroke.next() }
    }

    /**
     * Decodes a binary ProtoBuf delta into the domain model, or `null` when it cannot be trusted:
     * unparseable, an unknown [RevisionDeltaDto.formatVersion], a missing canvas, or non-positive
     * dimensions.
     */
    fun decode(bytes: ByteArray): DecodedRevision? {
        // Any decode exception yields null, and the non-local return leaves decode.
        val delta = runCatching { protobuf.decodeFromByteArray(RevisionDeltaDto.serializer(), bytes) }
            .getOrElse { return null }

        // Only known format versions are decoded.
        if (delta.formatVersion !in 1..CURRENT_DELTA_VERSION) return null

        val canvasDto = delta.canvas ?: return null
        if (canvasDto.width <= 0 || canvasDto.height <= 0) return null
        val aspectRatio = CanvasAspectRatio(canvasDto.width, canvasDto.height)

        return DecodedRevision(
            aspectRatio = aspectRatio,
            strokes = delta.operations.mapNotNull { it.stroke?.toDomain() },
            // Both image and text variants rebuild into the shared sticker model (a word additionally
            // carries its text), in array order; a variant that does not rebuild is dropped.
            stickers = delta.operations.mapNotNull { it.image?.toDomain() ?: it.text?.toDomain() },
            order = delta.operations.mapNotNull { op ->
                when {
                    op.stroke != null -> EditKind.STROKE
                    // This must use the same rebuild test as the stickers list, so the sticker
                    // slots here match the rebuilt stickers one for one.
                    op.image?.toDomain() != null || op.text?.toDomain() != null -> EditKind.STICKER
                    else -> null // a dropped sticker occupies no mark, so no order slot
                }
            },
        )
    }
}
