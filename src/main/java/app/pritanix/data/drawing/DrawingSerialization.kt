package app.pritanix.data.drawing

import app.pritanix.data.revision.PointDto
import app.pritanix.domain.drawing.ClearedContribution
import app.pritanix.domain.drawing.DraftEdit
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.drawing.WrittenText
import app.pritanix.domain.drawing.id
import app.pritanix.domain.photo.CanvasBackground
import app.pritanix.domain.photo.CanvasPhoto
import kotlinx.serialization.json.Json

/** The newest draft format version this build can read. */
internal const val CURRENT_DRAFT_VERSION = 4

/**
 * Type tags written into `DraftEditDto.type`; any other tag makes the decoder drop that entry.
 */
private const val EDIT_ADDED = "ADDED"
private const val EDIT_CHANGED = "CHANGED"
private const val EDIT_ERASED = "ERASED"

/** The shared JSON codec for drawing drafts. */
val draftJson: Json = Json {
    // Fields still at their default values are written out as well, and keys this build does not
    // know are skipped when reading.
    encodeDefaults = true
    ignoreUnknownKeys = true
}

/**
 * Snapshot a [DrawingDraft] into its serializable form.
 */
internal fun DrawingDraft.toEnvelope(): DraftEnvelopeDto {
    // A photo background fills `background` and a colour fills `backgroundColour`; any other
    // background leaves both null, which decodes as `Blank`.
    val photo = background as? CanvasBackground.Photo
    return DraftEnvelopeDto(
        aspectWidth = aspectRatio.width,
        aspectHeight = aspectRatio.height,
        pending = pending.map { it.toDto() },
        committed = committed.map { it.toDto() },
        background = photo?.let { BackgroundDto(it.photo.photoId, it.photo.widthPx, it.photo.heightPx) },
        backgroundColour = (background as? CanvasBackground.Colour)?.argb,
        liveSessionId = liveSessionId,
        roomId = roomId,
        pendingStickers = pendingStickers.map { it.toDto() },
        committedStickers = committedStickers.map { it.toDto() },
        editOrder = editOrder.map { it.name },
        clearedStrokes = cleared?.strokes?.map { it.toDto() }.orEmpty(),
        clearedStickers = cleared?.stickers?.map { it.toDto() }.orEmpty(),
        clearedOrder = cleared?.order?.map { it.name }.orEmpty(),
        clearedLiveSessionId = cleared?.liveSessionId,
        clearedRoomId = cleared?.roomId,
        undoLog = undoLog.map { it.toDto() },
        dismissed = dismissed.sorted(),
        sealed = sealed.sorted(),
    )
}

/**
 * The tool is saved by enum name and every point keeps its pressure and time offset.
 */
private fun Stroke.toDto(): StrokeDto = StrokeDto(
    strokeId = strokeId,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    tool = tool.name,
    colorArgb = colorArgb,
    width = width,
    points = points.map { PointDto(it.x, it.y, it.pressure, it.timeOffsetMillis) },
    brushVersion = brushVersion,
)

/**
 * The centre is saved as bare x and y.
 */
private fun Sticker.toDto(): StickerDto = StickerDto(
    stickerId = stickerId,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    imageId = imageId,
    x = center.x,
    y = center.y,
    width = width,
    rotationDegrees = rotationDegrees,
    aspectRatio = aspectRatio,
    text = text?.let { WrittenTextDto(it.text, it.font.name, it.textArgb, it.backgroundArgb) },
    frame = frame?.let { ImageFrameDto(it.argb, it.width, it.corner) },
)

/**
 * Added and Changed entries save only a mark id and are resolved against the live marks on load.
 * Erased entries save whole marks, because the erased marks are no longer on the canvas.
 */
private fun DraftEdit.toDto(): DraftEditDto = when (this) {
    is DraftEdit.Added -> DraftEditDto(EDIT_ADDED, markId = mark.id)
    is DraftEdit.Erased -> DraftEditDto(
        type = EDIT_ERASED,
        // Strokes and images are stored apart, each keeping its index in the erased list.
        erasedStrokes = removed.mapNotNull { (i, m) -> (m as? Mark.Ink)?.let { ErasedStrokeDto(i, it.stroke.toDto()) } },
        erasedStickers = removed.mapNotNull { (i, m) -> (m as? Mark.Image)?.let { ErasedStickerDto(i, it.sticker.toDto()) } },
        liveSessionId = liveSessionId,
        roomId = roomId,
        dismissed = dismissed.sorted(),
    )
    is DraftEdit.Changed -> DraftEditDto(
        type = EDIT_CHANGED,
        markId = after.id, // the image now on screen
        changedFrom = (before as? Mark.Image)?.sticker?.toDto(), // the image it replaced
    )
}

/**
 * Rebuild the [DraftEdit] history, resolving mark ids against the decoded [pending] strokes, [pendingStickers] and
 * the marks removed by the log's own erasures. An entry whose mark cannot be found is dropped.
 */
private fun List<DraftEditDto>.toDomain(
    pending: List<Stroke>,
    pendingStickers: List<Sticker>,
): List<DraftEdit> {
    // Erasures are decoded first so that other entries can refer to the marks they removed.
    val decoded = mapNotNull { dto ->
        if (dto.type != EDIT_ERASED) {
            // Non-erasure entries are skipped in this pass and resolved in the second one below.
            return@mapNotNull null
        }
        // Merging and sorting by index rebuilds the interleaving. Example: saved `[(0, ink a), (1,
        // image b), (2, ink c)]` splits into strokes `[(0, a), (2, c)]` and stickers `[(1, b)]`,
        // concatenates to `0, 2, 1`, and sorts back to `0, 1, 2`.
        val marks = (
            dto.erasedStrokes.map { IndexedValue(it.index, Mark.Ink(it.stroke.toDomain())) } +
                dto.erasedStickers.map { IndexedValue(it.index, Mark.Image(it.sticker.toDomain())) }
            ).sortedBy { it.index }
        // Each rebuilt erasure is paired with its own DTO so that it can be found again by that
        // DTO.
        dto to DraftEdit.Erased(
            removed = marks,
            liveSessionId = dto.liveSessionId,
            roomId = dto.roomId,
            dismissed = dto.dismissed.toSet(),
        )
    }
    // The keys are the DTO instances of this same list, so `erasures[dto]` in the second pass
    // finds each erasure.
    val erasures = decoded.toMap()

    // Committed marks are not included, so entries that point at them are dropped.
    val liveMarks = (pending.map { Mark.Ink(it) } + pendingStickers.map { Mark.Image(it) }) +
        erasures.values.flatMap { erased -> erased.removed.map { it.value } }
    // `associateBy` keeps the last mark for a duplicate id, so a mark held by an erasure replaces
    // a pending mark with the same id.
    val markById = liveMarks.associateBy { it.id }

    return mapNotNull { dto ->
        when (dto.type) {
            EDIT_ADDED -> markById[dto.markId]?.let { DraftEdit.Added(it) }
            // A Changed entry survives only if both its current mark and its saved previous image
            // can be rebuilt.
            EDIT_CHANGED -> {
                val after = markById[dto.markId]
                // The previous state is always rebuilt as an image, matching the encoder, which
                // writes `changedFrom` only for images.
                val before = dto.changedFrom?.toDomain()?.let(Mark::Image)
                if (after != null && before != null) DraftEdit.Changed(before = before, after = after) else null
            }
            EDIT_ERASED -> erasures[dto]
            else -> null
        }
    }
}

/**
 * Rebuild a [DrawingDraft] from an envelope, or null if this build cannot read it.
 */
internal fun DraftEnvelopeDto.toDomain(): DrawingDraft? {
    // Envelopes of this version or older are read; any field they lack takes its DTO default.
    if (version > CURRENT_DRAFT_VERSION) {
        return null
    }
    // The pending lists are decoded once and reused for the undo log, so its marks wrap the same
    // `Stroke` and `Sticker` objects held by the draft.
    val pendingStrokes = pending.map { it.toDomain() }
    val pendingImages = pendingStickers.map { it.toDomain() }
    return DrawingDraft(
        background = background?.let { CanvasBackground.Photo(CanvasPhoto(it.photoId, it.widthPx, it.heightPx)) }
            ?: backgroundColour?.let { CanvasBackground.Colour(it) } ?: CanvasBackground.Blank,
        liveSessionId = liveSessionId,
        roomId = roomId,
        committed = committed.map { it.toDomain() },
        committedStickers = committedStickers.map { it.toDomain() },
        pending = pendingStrokes,
        pendingStickers = pendingImages,
        editOrder = editOrder.mapNotNull { name -> EditKind.entries.firstOrNull { it.name == name } },
        undoLog = undoLog.toDomain(pendingStrokes, pendingImages),
        cleared = if (clearedStrokes.isEmpty() && clearedStickers.isEmpty()) {
            // A cleared contribution with no strokes and no stickers is not kept, even if it had
            // an order or ids.
            null
        } else {
            ClearedContribution(
                strokes = clearedStrokes.map { it.toDomain() },
                stickers = clearedStickers.map { it.toDomain() },
                order = clearedOrder.mapNotNull { name -> EditKind.entries.firstOrNull { it.name == name } },
                liveSessionId = clearedLiveSessionId,
                roomId = clearedRoomId,
            )
        },
        dismissed = dismissed.toSet(),
        sealed = sealed.toSet(),
    )
}

/**
 * Tool names are matched exactly; for example, a saved `"brush"` would fail `valueOf` and also
 * fall back to BRUSH.
 */
private fun StrokeDto.toDomain(): Stroke =
    Stroke(
        strokeId = strokeId,
        authorUserId = authorUserId,
        authorDeviceId = authorDeviceId,
        // `valueOf` throws on an unknown name; fall back to BRUSH rather than fail the whole draft.
        tool = runCatching { Tool.valueOf(tool) }.getOrDefault(Tool.BRUSH),
        colorArgb = colorArgb,
        width = width,
        points = points.map { NormalizedPoint(it.x, it.y, it.pressure, it.timeOffsetMillis) },
        // Clamp to at least brush version 1.
        brushVersion = brushVersion.coerceAtLeast(1),
    )

/**
 * The centre is rebuilt from x and y alone, so its other point fields take their constructor
 * defaults.
 */
private fun StickerDto.toDomain(): Sticker =
    Sticker(
        stickerId = stickerId,
        authorUserId = authorUserId,
        authorDeviceId = authorDeviceId,
        imageId = imageId,
        center = NormalizedPoint(x, y),
        width = width,
        rotationDegrees = rotationDegrees,
        aspectRatio = aspectRatio,
        text = text?.let {
            // `valueOf` would throw on an unknown font and drop the whole draft.
            val font = TextFont.entries.firstOrNull { entry -> entry.name == it.font } ?: TextFont.CLASSIC
            // An unknown font name falls back to CLASSIC, while the text and both colours are kept
            // as saved.
            WrittenText(it.text, font, it.textArgb, it.backgroundArgb)
        },
        frame = frame?.let { ImageFrame.of(it.argb, it.width, it.corner) },
    )
