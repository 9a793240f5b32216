package app.pritanix.feature.canvas

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.core.R
import app.pritanix.core.ui.UiText
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.drawing.marksOf
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.live.LiveCanvasSession
import app.pritanix.domain.live.LiveStrokeOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class CanvasViewModel(
  private val stickers: StickerRepository,
) : ViewModel() {

  internal val live: LiveCanvasSession

  /** The one source of truth the screen renders — see [CanvasUiState]. */
  internal val _uiState: MutableStateFlow<CanvasUiState>

  private var authorUserId: String

  private var authorDeviceId: String

  /**
   * Share what the author changed: strokes joining the in-progress set start and end over the
   * live channel, strokes leaving it are cancelled, stickers leaving it are withdrawn, and
   * stickers that are new or changed are announced.
   */
  private fun sharePendingChange(
    before: DrawingDraft,
    after: DrawingDraft,
  ) {
    val beforeIds = before.pending.map { it.strokeId }.toSet()
    val afterIds = after.pending.map { it.strokeId }.toSet()
    val beforeStickers = before.pendingStickers.map { it.stickerId }.toSet()
    val afterStickers = after.pendingStickers.map { it.stickerId }.toSet()
    (beforeIds - afterIds).forEach { live.broadcast(LiveStrokeOperation.Cancel(it)) }
    (beforeStickers - afterStickers).forEach(live::withdrawSticker)
    after.pending.filterNot { it.strokeId in beforeIds }.forEach { stroke ->
      live.broadcast(
        LiveStrokeOperation.Begin(
          stroke.strokeId,
          stroke.tool,
          stroke.colorArgb,
          stroke.width,
          stroke.points,
          stroke.brushVersion,
        ),
      )
      // Begin already carries every point, so End follows at once and the stroke is shared whole.
      live.broadcast(LiveStrokeOperation.End(stroke.strokeId))
    }
    // Announce stickers new to the pending set, and reshare tracked ones that changed.
    after.pendingStickers.filterNot { it.stickerId in beforeStickers }.forEach(live::sticker)
    // A tracked sticker is reshared only when it no longer equals its earlier version.
    val previous = before.pendingStickers.associateBy { it.stickerId }
    after.pendingStickers
      .filter { it.stickerId in beforeStickers && previous[it.stickerId] != it }
      .forEach(live::sticker)
  }

  /**
   * Whether the sticker's artwork has an opaque pixel within [radius] of one canvas point, mapping
   * the point into the sticker's bitmap.
   */
  private fun opaqueAt(
    sticker: Sticker,
    image: Bitmap,
    point: NormalizedPoint,
    radius: Float,
    aspect: CanvasAspectRatio,
  ): Boolean {
    // A zero width would divide by zero below.
    if (sticker.width <= 0f) return false
    val heightFraction = sticker.heightFraction(aspect)
    val left = sticker.center.x - sticker.width / 2f
    val top = sticker.center.y - heightFraction / 2f
    // Maps the point into bitmap pixels: a sticker of width 0.5 centred at x 0.5 has left 0.25, so
    // x 0.5 in a 200-pixel-wide image gives cx 100.
    val cx = ((point.x - left) / sticker.width * image.width).toInt()
    val cy = ((point.y - top) / heightFraction * image.height).toInt()
    // Scales the radius to pixels, with at least 1 so a tiny radius still checks a 3 by 3 block.
    val rX = (radius / sticker.width * image.width).toInt().coerceAtLeast(1)
    val rY = (radius / heightFraction * image.height).toInt().coerceAtLeast(1)
    for (dy in -rY..rY) {
      for (dx in -rX..rX) {
        val x = cx + dx
        val y = cy + dy
        if (x in 0 until image.width && y in 0 until image.height) {
          val alpha = (image.getPixel(x, y) ushr 24) and 0xFF
          // Near-transparent pixels, alpha 10 or less, count as empty.
          if (alpha > 10) return true
        }
      }
    }
    return false
  }

  private var filling = false

  /**
   * Fills the tapped region off the main thread and adds the result as a bitmap sticker. A tap
   * while posting or while a fill is in flight is ignored.
   */
  fun fillAt(point: NormalizedPoint) {
    // The filling flag is cleared on every exit path below, or later taps would be ignored for
    // good.
    if (_uiState.value.posting || filling) return
    filling = true
    viewModelScope.launch {
      val s = _uiState.value
      val marks =
        marksOf(s.draft.committed, s.draft.committedStickers, s.draft.committedOrder) +
          s.settled.flatMap { marksOf(it.strokes, it.stickers, it.order) } +
          s.queued.flatMap { marksOf(it.strokes, it.stickers, it.order) } +
          marksOf(s.draft.pending, s.draft.pendingStickers, s.draft.pendingOrder) +
          s.liveMarks
      val png = withContext(Dispatchers.Default) { renderFill(marks, s, point) }
      if (png == null) {
        filling = false
        return@launch
      }
      val imageId = UUID.randomUUID().toString()
      val image =
        when (val stored = stickers.store(imageId, png)) {
          is AppResult.Success -> stored.value
          is AppResult.Failure -> {
            _uiState.update { it.copy(error = UiText.Res(R.string.canvas_fill_failed)) }
            filling = false
            return@launch
          }
        }
      // Without a path the sticker is still added, and stickerPaths is left unchanged.
      val path = stickers.path(imageId).let { (it as? AppResult.Success)?.value }
      val sticker =
        Sticker(
          stickerId = UUID.randomUUID().toString(),
          authorId = authorUserId,
          deviceId = authorDeviceId,
          imageId = imageId,
          center = NormalizedPoint(0.5f, 0.5f),
          width = 1f, // spans the whole canvas width
          aspectRatio = image.aspectRatio,
        )
      while (true) {
        val cur = _uiState.value
        // The live session and room are stamped on the draft only when this sticker starts it,
        // that is, when nothing is pending or redoable.
        val first = cur.draft.pending.isEmpty() && cur.draft.redoable.isEmpty()
        val next =
          cur.copy(
            draft =
              cur.draft.add(sticker).copy(
                liveSessionId = if (first) live.sessionId.value else cur.draft.liveSessionId,
                roomId = if (first) live.roomId.value else cur.draft.roomId,
              ),
            stickerPaths = if (path == null) cur.stickerPaths else cur.stickerPaths + (imageId to path),
          )
        // Retries until the swap lands, so a state change made while the image was being stored is
        // kept; persisting and broadcasting happen only after the swap succeeds.
        if (_uiState.compareAndSet(cur, next)) {
          persist()
          live.sticker(sticker)
          break
        }
      }
      filling = false
    }
  }

}
