package app.pritanix.feature.canvas

import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.Brushes
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.drawing.id
import app.pritanix.domain.live.SessionCanvas
import app.pritanix.domain.note.Note
import app.pritanix.domain.outbox.PendingRevision
import app.pritanix.domain.outbox.PendingState
import app.pritanix.domain.photo.CanvasBackground
import kotlin.math.roundToInt

/**
 * Everything the canvas screen shows.
 *
 * The canvas itself lives in [draft].
 */
data class CanvasUiState(
    val draft: DrawingDraft = DrawingDraft(),
    val tool: Tool = Tool.BRUSH,
    /** ARGB. */
    val colorArgb: Int = 0xFF1B1B1F.toInt(),
    val width: Float = 0.012f,
    val opacity: Float = 1f,
    /** The stored drawing has been read. */
    val loaded: Boolean = false,
    /** A local save is in flight. */
    val saving: Boolean = false,
    /** File path of the photo under the ink, or null while the canvas is blank. */
    val backgroundPath: String? = null,
    /** The conversation is gone. */
    val conversationGone: Boolean = false,
    /** Preview shown while the note opens. */
    val openingPreview: String? = null,
    /** A photo is being read off disk or compressed. */
    val importingPhoto: Boolean = false,
    val photoError: UiText? = null,
    /** The photo currently being framed for placement, or null when no crop is open. */
    val cropping: PhotoToCrop? = null,
    /** A picked sticker the reader has not put down yet. */
    val activeSticker: Sticker? = null,
    val writing: TextWriting? = null,
    val typing: Boolean = false,
    /** Waiting for a tap that picks where text goes. */
    val choosingTextSpot: Boolean = false,
    /** The text tool is selected: taps place text. */
    val textTool: Boolean = false,
    /** The style the next text note is written in, once one has been picked. */
    val textStyle: TextWriting? = null,
    /** Pick a spot for an image first. */
    val choosingImageSpot: Boolean = false,
    /** The image tool is selected: taps place frames. */
    val imageTool: Boolean = false,
    /** The opening shape of the next fill frame. */
    val imageFrame: ImageFrame? = null,
    /** The frame the reader just shaped, used for the held image sticker. */
    val heldFrame: ImageFrame? = null,
    /** Where a photo frame is waiting for its photo. */
    val imageSpot: NormalizedPoint? = null,
    /** The placed text note being rewritten. */
    val editing: Sticker? = null,
    /** Sticker id → its image file on disk. */
    val stickerPaths: Map<String, String> = emptyMap(),
    val note: Note? = null,
    val conversationId: String? = null,
    /** The other person's user id, if any. */
    val peerUserId: String? = null,
    /** Only the author may delete a note. */
    val isNoteOwner: Boolean = false,
    val posting: Boolean = false,
    /** Bumped on a successful post. */
    val postGeneration: Int = 0,
    /** A delete is in flight. */
    val deleting: Boolean = false,
    /** The note has been deleted. */
    val deleted: Boolean = false,
    /** Why the delete failed, when it did. */
    val deleteError: UiText? = null,
    val postError: UiText? = null,
    val rebased: Boolean = false,
    /** Revisions waiting in the outbox. */
    val queued: List<PendingRevision> = emptyList(),
    /** Revisions that have already gone through. */
    val settled: List<PendingRevision> = emptyList(),
    /** The stroke under the finger this instant. */
    val inProgress: List<NormalizedPoint> = emptyList(),
    val inProgressStrokeId: String = "",
    val inProgressSettled: Int = 0,
    val sharing: Boolean = false,
    /** Who is here. */
    val participants: List<DrawingParticipant> = emptyList(),
    /** Everything the other side has drawn this session. */
    val remote: SessionCanvas = SessionCanvas(),
    /** How the other side moved the canvas. */
    val remoteUpdate: RemoteUpdate? = null,
    /** The draft from before the last apply, while it can still be undone. */
    val undoableApply: DrawingDraft? = null,
    /** null = posted by us; otherwise their label. */
    val postedBy: UiText? = null,
    /** Remembered width per tool. */
    val widthByTool: Map<Tool, Float> = emptyMap(),
    val opacityByTool: Map<Tool, Float> = emptyMap(),
) {
    val effectiveTool: Tool get() = tool

    val effectiveWidth: Float get() = width

    /**
     * The width [tool] draws with: the current one for the selected tool, otherwise its
     * remembered or default width.
     */
    fun widthFor(tool: Tool): Float {
        // For the selected tool, the live width wins over any remembered entry in widthByTool.
        // Other tools fall back to their brush default when nothing is remembered.
        if (tool == this.tool) return width
        return widthByTool[tool] ?: Brushes.current(tool).defaultWidth
    }

    fun opacityFor(tool: Tool): Float {
        // Opacity follows the same rule as widthFor: the live value for the selected tool,
        // otherwise the remembered value or the brush default.
        if (tool == this.tool) return opacity
        return opacityByTool[tool] ?: Brushes.current(tool).defaultOpacity
    }

    /** Ids of every stroke and sticker we have queued or sent. */
    private val postedIds: Set<String>
        get() = (queued + settled).flatMapTo(HashSet()) { revision ->
            revision.strokes.map { it.strokeId } + revision.stickers.map { it.stickerId }
        }

    /** The other side's present marks that we have not sent or dismissed ourselves. */
    val alongside: List<Mark>
        get() {
            val present = remote.presentMarks
            return if (present.isEmpty()) emptyList() else {
                // The empty check above skips building this set, which walks every queued and
                // settled revision.
                val gone = postedIds + draft.dismissed
                present.filterNot { it.id in gone }
            }
        }

    /** The other side's handed-over marks that we have not sent or dismissed ourselves. */
    val adoptable: List<Mark>
        get() {
            val handedOver = remote.handedOverMarks
            return if (handedOver.isEmpty()) emptyList() else {
                // This uses the same exclusion as alongside: anything we queued, sent or dismissed
                // is not offered again.
                val gone = postedIds + draft.dismissed
                handedOver.filterNot { it.id in gone }
            }
        }

    /**
     * The other side's finished marks, without ours once marks have been handed over,
     * followed by the strokes they are still drawing.
     */
    val liveMarks: List<Mark>
        get() {
            val finished = remote.completedMarks
            // Before anything has been handed over, every completed remote mark is shown, even one
            // whose id we have posted or dismissed. Once handed-over marks exist, those ids are
            // hidden here.
            val hidden = if (remote.handedOverMarks.isEmpty()) emptySet() else postedIds + draft.dismissed
            // With nothing hidden, the list is returned as it is and no filtering pass is made.
            val shown = if (hidden.isEmpty()) finished else finished.filterNot { it.id in hidden }

            // Strokes the other side is still drawing are wrapped as ink and kept after the
            // finished marks.
            val pending = remote.inProgress.map { Mark.Ink(it) }

            return shown + pending
        }

    /** The colour with the current opacity folded in, for the brush itself. */
    val inkArgb: Int
        get() {
            // Alpha is the colour's own alpha scaled by opacity, so a half-transparent colour gets
            // fainter still. For example, alpha 255 at opacity 0.5 gives 127.5, which rounds to
            // 128. ushr with the 0xFF mask reads the top byte without sign extension. coerceIn
            // keeps an opacity outside 0..1 from pushing alpha past a byte.
            val alpha = ((colorArgb ushr 24 and 0xFF) * opacity).roundToInt().coerceIn(0, 255)
            // Only the alpha byte is replaced; the red, green and blue bits of colorArgb pass
            // through unchanged.
            return (alpha shl 24) or (colorArgb and 0x00FFFFFF)
        }

    // A held sticker counts when its text is non-blank, or when it has no text at all, such as an
    // image sticker. Blank text alone never enables posting.
    val canPost: Boolean
        get() = (note != null || conversationId != null || peerUserId != null) &&
            !conversationGone &&
            // Something to send: ink, a photo-only drawing, the other side's marks, or a
            // held sticker that is not blank text.
            (draft.hasUnsavedWork || photoIsTheDrawing || adoptable.isNotEmpty() || alongside.isNotEmpty() ||
                activeSticker?.let { it.text?.text?.isBlank() != true } == true) &&
            // A fill frame waiting for its photo is not a note.
            (!choosingImageSpot || imageTool) &&
            !posting

    /** True when the drawing is a photo on a note with no posted sequence yet. */
    val photoIsTheDrawing: Boolean
        get() = draft.background is CanvasBackground.Photo && (note?.currentSequence ?: 0) == 0

    /**
     * Whether the Delete button does anything.
     *
     * Only the author may delete a note, and not while anything is posting, queued or unsaved.
     */
    val canDelete: Boolean
        get() = isNoteOwner && !posting && !deleting && queued.isEmpty() && !draft.hasUnsavedWork

    /** Queued revisions that are blocked, in queue order. */
    val blocked: List<PendingRevision>
        get() = queued.filter { it.state == PendingState.BLOCKED }

    /** How many unblocked revisions are waiting to be sent, or 0 while any is blocked. */
    val waitingToSend: Int get() = if (blocked.isEmpty()) unsent else 0

    /** How many unblocked revisions are held behind a blocked one. */
    val heldBehindBlocked: Int get() =
        if (blocked.isEmpty()) 0 else unsent

    // waitingToSend and heldBehindBlocked both split this count, and at most one of them is
    // non-zero. For example, a queue of [BLOCKED, PENDING, PENDING] gives waitingToSend 0 and
    // heldBehindBlocked 2.
    private val unsent: Int
        get() = queued.count { it.state != PendingState.BLOCKED }

    /** A photo may be chosen only for the blank page of a new note. */
    val canChoosePhoto: Boolean
        get() = loaded &&
            note == null &&
            draft.pending.isEmpty() && draft.committed.isEmpty() &&
            // Stickers carry no strokes, so the placed layer has to be empty too.
            draft.visibleStickers.isEmpty()

    /**
     * Whether this conversation canvas should be offered a background; only until one is
     * set.
     */
    val needsBackground: Boolean
        get() = loaded && conversationId != null && canChoosePhoto &&
            draft.background is CanvasBackground.Blank

    /** A sticker is out on the canvas — waiting in the hand, or being written. */
    val placingSticker: Boolean get() =
        activeSticker != null || writing != null ||
            (choosingImageSpot && !imageTool)

    /** Taps place something rather than draw. */
    val tapsPlace: Boolean get() = placingSticker || choosingTextSpot || imageTool

    /** Taps place words. */
    val textMode: Boolean get() = textTool || writing != null || choosingTextSpot

    /** What the next text is written in. */
    val textLook: TextWriting get() =
        writing ?: textStyle ?: TextWriting("", textArgb = colorArgb)

    /** The frame shape shown: the held image sticker's, otherwise the next frame's. */
    val frameLook: ImageFrame get() {
        // A held sticker with an image shows heldFrame, then its own frame, then the default.
        // Otherwise the next frame's shape, or the default, is shown.
        val held = activeSticker?.takeIf { it.hasImage } ?: return imageFrame ?: ImageFrame()
        return heldFrame ?: held.frame ?: ImageFrame()
    }

    /** Placed stickers that can be edited. */
    val editableStickers: List<Sticker> get() =
        // The canvas-wide fill is left out.
        draft.pendingStickers.filterNot { it.isCanvasFill() }

    val canUndo: Boolean get() = draft.canUndo
    val canRedo: Boolean get() = draft.canRedo
}
