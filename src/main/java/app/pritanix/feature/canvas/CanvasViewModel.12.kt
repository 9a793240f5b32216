package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.outbox.PendingRevision

class CanvasViewModel(
    private val stickers: StickerRepository,
) : ViewModel() {

    /**
     * Drops every settled revision whose strokes and stickers are all accounted for, each one
     * either already on the canvas or still carried by a queued revision. Rows with anything
     * missing from both are kept.
     */
    private fun pruneSettled(
        settled: List<PendingRevision>,
        strokes: List<Stroke>,
        stickers: List<Sticker>,
        queued: List<PendingRevision>,
    ): List<PendingRevision> {
        // filterNot drops a row when the block returns true. For example, strokes a and b with a
        // on the canvas and b queued is dropped, but it is kept if b is in neither.
        return settled.filterNot { row ->
            val strokeIds = strokes.map { it.strokeId }.toSet()
            val stickerIds = stickers.map { it.stickerId }.toSet()
            // A queued id counts as accounted for even before it reaches the canvas.
            val queuedStrokeIds = queued.flatMap { it.strokes }.map { it.strokeId }.toSet()
            val queuedStickerIds = queued.flatMap { it.stickers }.map { it.stickerId }.toSet()
            // A row with neither strokes nor stickers counts as done and drains on its first emission.
            val inkDone = row.strokes.isEmpty() ||
                row.strokes.all { it.strokeId in strokeIds || it.strokeId in queuedStrokeIds }
            val stickerDone = row.stickers.isEmpty() ||
                row.stickers.all { it.stickerId in stickerIds || it.stickerId in queuedStickerIds }
            // One unaccounted stroke or sticker keeps the whole row.
            inkDone && stickerDone
        }
    }
}
