/*
 * Keeps one peer's drawing state as an immutable value that changes by folding live stroke and
 * sticker operations into it. Stroke operations follow a lifecycle: Begin opens an in-progress
 * stroke, Points extends it, End promotes it to a completed ink mark, and Cancel discards it.
 * Sticker operations add or remove image marks directly. Ink and stickers share the completedMarks
 * list, which the completed and stickers views filter, and each operation returns a new instance
 * via copy, so callers must keep the returned value.
 */
package app.pritanix.domain.live

import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.stickers
import app.pritanix.domain.drawing.strokes

/**
 * One peer's strokes: the strokes still being drawn and the completed marks (ink and
 * stickers). Immutable; every operation returns a new instance.
 */
data class RemoteStrokes(
    val inProgress: List<Stroke> = emptyList(),
    val completedMarks: List<Mark> = emptyList(),
) {
    /** The completed ink strokes. */
    val completed: List<Stroke>
        get() = completedMarks.strokes()

    /** The completed stickers. */
    val stickers: List<Sticker>
        get() = completedMarks.stickers()

    /**
     * Applies one stroke operation; the author ids are stamped only onto the stroke created by
     * Begin, while later operations match by strokeId alone. A repeated Begin with the same id
     * replaces the earlier in-progress stroke and its points, but leaves any completed ink with
     * that id in place until End or Cancel.
     */
    fun apply(
        operation: LiveStrokeOperation,
        authorUserId: String,
        authorDeviceId: String,
    ): RemoteStrokes =
        when (operation) {
            is LiveStrokeOperation.Begin ->
                copy(
                    inProgress =
                        inProgress.filterNot { it.strokeId == operation.strokeId } +
                            Stroke(
                                strokeId = operation.strokeId,
                                authorUserId = authorUserId,
                                authorDeviceId = authorDeviceId,
                                tool = operation.tool,
                                colorArgb = operation.colorArgb,
                                width = operation.width,
                                points = operation.points,
                                brushVersion = operation.brushVersion,
                            ),
                )

            is LiveStrokeOperation.Points ->
                copy(
                    inProgress =
                        inProgress.map {
                            // Points for an id with no in-progress stroke, for example arriving
                            // after End or before Begin, match nothing and are silently ignored.
                            if (it.strokeId == operation.strokeId) {
                                // Points are appended in arrival order; a stroke holding 3 points
                                // that receives a batch of 2 ends up with 5.
                                it.copy(points = it.points + operation.points)
                            } else {
                                it
                            }
                        },
                )

            is LiveStrokeOperation.End -> {
                // A finished, non-empty stroke moves from in-progress to the completed marks.
                val live = inProgress.firstOrNull { it.strokeId == operation.strokeId }
                // An End with no matching Begin, or for a stroke that isEmpty reports as empty,
                // removes any ink with that id instead of adding an empty mark.
                if (live == null || live.isEmpty()) {
                    drop(operation.strokeId)
                } else {
                    // Any earlier completed ink with the same id is replaced, and the new mark
                    // goes to the end of completedMarks.
                    RemoteStrokes(
                        inProgress = inProgress.filterNot { it.strokeId == operation.strokeId },
                        completedMarks =
                            completedMarks
                                .filterNot { it is Mark.Ink && it.stroke.strokeId == operation.strokeId } +
                                Mark.Ink(live),
                    )
                }
            }

            is LiveStrokeOperation.Cancel -> drop(operation.strokeId)
        }

    /**
     * Applies one sticker operation; stickers never pass through inProgress.
     */
    fun apply(
        operation: LiveStickerOperation,
        authorUserId: String,
        authorDeviceId: String,
    ): RemoteStrokes =
        when (operation) {
            is LiveStickerOperation.Place ->
                copy(
                    completedMarks =
                        completedMarks.filterNot {
                            // Place acts as an upsert: an existing sticker with this id is removed
                            // and the new one is appended, so re-placing a sticker moves it to the
                            // end.
                            it is Mark.Image && it.sticker.stickerId == operation.stickerId
                        } +
                            Mark.Image(
                                Sticker(
                                    stickerId = operation.stickerId,
                                    authorUserId = authorUserId,
                                    authorDeviceId = authorDeviceId,
                                    imageId = operation.imageId,
                                    center = operation.center,
                                    width = operation.width,
                                    rotationDegrees = operation.rotationDegrees,
                                    aspectRatio = operation.aspectRatio,
                                    text = operation.text,
                                    frame = operation.frame,
                                ),
                            ),
                )

            is LiveStickerOperation.Withdraw ->
                copy(
                    completedMarks =
                        completedMarks.filterNot {
                            // Withdrawing an id that is not present leaves the marks unchanged.
                            it is Mark.Image && it.sticker.stickerId == operation.stickerId
                        },
                )
        }

    /** Drops all in-progress strokes. */
    fun clearInProgress(): RemoteStrokes = copy(inProgress = emptyList())

    /** Removes the strokes with [strokeIds] and the stickers with [stickerIds]. */
    fun remove(
        strokeIds: Set<String>,
        stickerIds: Set<String> = emptySet(),
    ): RemoteStrokes =
        copy(
            inProgress = inProgress.filterNot { it.strokeId in strokeIds },
            completedMarks =
                completedMarks.filterNot {
                    // Ink is matched only against strokeIds and images only against stickerIds, so
                    // a stroke id never removes a sticker even if the strings are equal.
                    when (it) {
                        is Mark.Ink -> it.stroke.strokeId in strokeIds
                        is Mark.Image -> it.sticker.stickerId in stickerIds
                    }
                },
        )

    /**
     * Used by Cancel and by End on an empty or unknown stroke; removes the id from both
     * in-progress strokes and completed ink and leaves stickers untouched.
     */
    private fun drop(strokeId: String): RemoteStrokes =
        copy(
            inProgress = inProgress.filterNot { it.strokeId == strokeId },
            completedMarks = completedMarks.filterNot { it is Mark.Ink && it.stroke.strokeId == strokeId },
        )
}
