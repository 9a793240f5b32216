package app.pritanix.data.revision

import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.drawing.WrittenText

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
    // The emoji holds the image's wire id taken from its part index, so part 0 gives "sticker-0".
    return Sticker(
        stickerId = imageId,
        authorUserId = authorUserId,
        authorDeviceId = authorDeviceId,
        emoji = stickerImageId(partIndex),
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
    // A word carries an empty emoji, and its content lives only in text.
    return Sticker(
        stickerId = textId,
        authorUserId = authorUserId,
        authorDeviceId = authorDeviceId,
        emoji = "",
        center = NormalizedPoint(center.x, center.y),
        width = width,
        rotationDegrees = rotationDegrees,
        aspectRatio = aspectRatio,
        text = WrittenText(text, font.toTextFont(), textArgb, backgroundArgb),
    )
}
