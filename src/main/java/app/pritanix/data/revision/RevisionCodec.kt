package app.pritanix.data.revision

import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.drawing.WrittenText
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

/** The current binary-ProtoBuf delta format version written on encode. */
const val CURRENT_DELTA_VERSION = 1

/** The wire image id of the sticker at [partIndex]. */
fun stickerImageId(partIndex: Int): String = "sticker-$partIndex"

/** Converts a domain stroke to its ProtoBuf transport record. */
internal fun Stroke.toDto(): StrokeOperationDto = StrokeOperationDto(
    strokeId = strokeId,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    tool = tool.toWire(),
    colorArgb = colorArgb,
    width = width,
    points = points.map { PointDto(it.x, it.y, it.pressure, it.timeOffsetMillis) },
    brushVersion = brushVersion,
)

/**
 * Eraser shares the brush's wire value, and 1 decodes back to BRUSH, so an eraser never comes back
 * as ERASER.
 */
private fun Tool.toWire(): Int = when (this) {
    Tool.BRUSH, Tool.ERASER -> 1
    Tool.PEN -> 2
    Tool.HIGHLIGHTER -> 3
    Tool.FILL -> 4
    Tool.PENCIL -> 5
    Tool.MARKER -> 6
    Tool.AIRBRUSH -> 7
    Tool.CALLIGRAPHY -> 8
}

/**
 * Both 1 and unrecognised values map to BRUSH.
 */
private fun Int.toTool(): Tool = when (this) {
    2 -> Tool.PEN
    3 -> Tool.HIGHLIGHTER
    4 -> Tool.FILL
    5 -> Tool.PENCIL
    6 -> Tool.MARKER
    7 -> Tool.AIRBRUSH
    8 -> Tool.CALLIGRAPHY
    else -> Tool.BRUSH // unknown wire values fall back to the brush
}

/**
 * An absent or zero brushVersion decodes as 1.
 */
internal fun StrokeOperationDto.toDomain(): Stroke = Stroke(
    strokeId = strokeId,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    tool = tool.toTool(),
    colorArgb = colorArgb,
    width = width,
    points = points.map { NormalizedPoint(it.x, it.y, it.pressure, it.timeOffsetMillis) },
    brushVersion = brushVersion.coerceAtLeast(1),
)

/**
 * Converts an image sticker to its ProtoBuf transport record, carrying the sticker's [partIndex]
 * among the delta's image parts.
 */
internal fun Sticker.toDto(partIndex: Int): ImageOperationDto = ImageOperationDto(
    imageId = stickerId,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    partIndex = partIndex,
    center = PointDto(center.x, center.y),
    width = width,
    rotationDegrees = rotationDegrees,
    aspectRatio = aspectRatio,
    frame = frame?.let { ImageFrameDto(it.argb, it.width, it.corner) },
)

/** Rebuilds a domain image sticker, or null for a missing center or a degenerate box. */
internal fun ImageOperationDto.toDomain(): Sticker? {
    // An operation that returns null here is dropped by decode and gets no order slot.
    val center = center ?: return null
    if (aspectRatio <= 0f || width <= 0f) return null
    // The imageId holds the image's wire id taken from its part index, so part 0 gives "sticker-0".
    return Sticker(
        stickerId = imageId,
        authorUserId = authorUserId,
        authorDeviceId = authorDeviceId,
        imageId = stickerImageId(partIndex),
        center = NormalizedPoint(center.x, center.y),
        width = width,
        rotationDegrees = rotationDegrees,
        aspectRatio = aspectRatio,
        frame = frame?.let { ImageFrame.of(it.argb, it.width, it.corner) },
    )
}

/** Converts a written word to its ProtoBuf transport record. */
internal fun Sticker.toTextDto(text: WrittenText): TextOperationDto = TextOperationDto(
    textId = stickerId,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    text = text.text,
    font = text.font.toWire(),
    textArgb = text.textArgb,
    backgroundArgb = text.backgroundArgb,
    center = PointDto(center.x, center.y),
    width = width,
    rotationDegrees = rotationDegrees,
    aspectRatio = aspectRatio,
)

private fun TextFont.toWire(): Int = wire

private fun Int.toTextFont(): TextFont = TextFont.fromWire(this)

/** Rebuilds a domain word, or null for an empty word or a garbled box, never a crash. */
internal fun TextOperationDto.toDomain(): Sticker? {
    val center = center ?: return null
    if (text.isEmpty() || aspectRatio <= 0f || width <= 0f) return null
    // A word carries an empty imageId, and its content lives only in text.
    return Sticker(
        stickerId = textId,
        authorUserId = authorUserId,
        authorDeviceId = authorDeviceId,
        imageId = "",
        center = NormalizedPoint(center.x, center.y),
        width = width,
        rotationDegrees = rotationDegrees,
        aspectRatio = aspectRatio,
        text = WrittenText(text, font.toTextFont(), textArgb, backgroundArgb),
    )
}
