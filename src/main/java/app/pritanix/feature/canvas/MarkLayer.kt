package app.pritanix.feature.canvas

import android.graphics.PorterDuff
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.Mark
import kotlin.math.roundToInt

/**
 * The committed marks, rendered into an offscreen bitmap that is drawn to the
 * screen every frame.
 *
 * The bitmap is only re-rendered when the marks or the view change. When the new
 * marks merely extend the ones last drawn under the same view, only the added
 * marks are drawn on top; otherwise the bitmap is cleared and every mark is drawn.
 */
internal class MarkLayer {
    private val scope = CanvasDrawScope()
    private var image: ImageBitmap? = null
    private var shown: List<Any?>? = null
    private var shownMarks: List<Mark> = emptyList()

    fun draw(
        target: DrawScope,
        box: CanvasGeometry.Box,
        aspectRatio: CanvasAspectRatio,
        marks: List<Mark>,
        stickerImages: Map<String, ImageBitmap>,
    ) {
        val width = target.size.width.roundToInt()
        val height = target.size.height.roundToInt()
        // A bitmap needs positive dimensions, so a zero-sized target draws nothing.
        if (width <= 0 || height <= 0) return

        // The image is the size on screen, because that is what is drawn to.
        val current = image.let {
            if (it == null || it.width != width || it.height != height) {
                // A new bitmap is blank, so forgetting the shown view forces every mark to be
                // redrawn into it.
                ImageBitmap(width, height).also { fresh -> image = fresh }.also { shown = null }
            } else {
                it
            }
        }

        // Compared by equality, so a different box, aspect ratio or sticker map counts as a
        // changed view.
        val camera = listOf<Any?>(box, aspectRatio, stickerImages)
        // Under an unchanged view, marks that only grew past the ones last drawn
        // are drawn on top of the bitmap. Any other change redraws every mark.
        val changed = camera != shown || marks != shownMarks
        if (changed) {
            val canvas = Canvas(current)
            // Needs strictly more marks with an unchanged prefix. For example, with 3 marks drawn
            // and 5 now, only the last 2 are drawn.
            val extending = camera == shown &&
                marks.size > shownMarks.size &&
                marks.subList(0, shownMarks.size) == shownMarks
            val fresh = if (extending) marks.subList(shownMarks.size, marks.size) else marks
            if (!extending) {
                // Start again from a fully transparent bitmap.
                canvas.nativeCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
            }

            val density = target
            val layoutDirection = target.layoutDirection
            val size = target.size
            // Marks are drawn offscreen with the target's density, direction and size, so they
            // line up with the screen.
            scope.draw(density, layoutDirection, canvas, size) {
                drawMarks(box, aspectRatio, fresh, stickerImages)
            }

            shown = camera
            shownMarks = marks
        }
        target.drawImage(current)
    }
}
