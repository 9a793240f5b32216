package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.live.LiveCanvasSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CanvasViewModel internal constructor(
    private val live: LiveCanvasSession,
    private val stickers: StickerRepository,
    private val _uiState: MutableStateFlow<CanvasUiState>,
) : ViewModel() {
    private var placementShare: Job? = null
    private var placementSharedAt: Long = 0L

    /** The held sticker as last moved, before snapping. */
    private var rawPlacement: Sticker? = null

    /** Applies a change to the held sticker, snaps it and shares the new placement. */
    private inline fun place(change: Sticker.() -> Sticker) {
        val active = _uiState.value.activeSticker ?: return
        // The unsnapped position and rotation carry over between moves of the same sticker, so
        // small drags add up instead of being pulled back to the last snap each time. A different
        // sticker starts fresh.
        val previous = rawPlacement?.takeIf { it.stickerId == active.stickerId }
        val raw = (if (previous != null) {
            // The width is not carried over; it always comes from the held sticker.
            active.copy(center = previous.center, rotationDegrees = previous.rotationDegrees)
        } else {
            active
        }).change()
        rawPlacement = raw
        _uiState.update {
            val current = it.activeSticker
            // The state may have changed since the read above, so the snap is applied only if the
            // same sticker is still held.
            if (current != null && current.stickerId == raw.stickerId) {
                // Position and rotation snap; the width stays as moved.
                val snapped = StickerSnap.snapped(raw)
                it.copy(
                    activeSticker = current.copy(
                        center = snapped.center,
                        width = raw.width,
                        rotationDegrees = snapped.rotationDegrees,
                    ),
                )
            } else {
                it
            }
        }
        sharePlacement()
    }

    /**
     * Puts the held sticker into the drawing.
     *
     * A sticker already pending in the draft is replaced, any other one is added.
     */
    fun applySticker() {
        val sticker = _uiState.value.activeSticker ?: return
        // The settled sticker is shared below, so a pending placement share is dropped.
        placementShare?.cancel()
        _uiState.update {
            // This is checked inside the update, so it sees the current draft.
            val returning = it.draft.pendingStickers.any { pending -> pending.stickerId == sticker.stickerId }
            it.copy(
                draft = if (returning) it.draft.change(sticker) else it.draft.add(sticker),
                activeSticker = null,
                writing = null,
                typing = false,
                imageArmed = it.imageTool,
                editing = null,
            )
        }
        // The draft is saved before the settled sticker is shared.
        persist()
        live.sticker(sticker)
    }

    /** Drops the held sticker without applying it. A new sticker is withdrawn and its image deleted. */
    fun cancelSticker() {
        // The state is captured first because the update below clears editing, and the original is
        // still needed afterwards.
        val state = _uiState.value
        val sticker = state.activeSticker ?: return
        placementShare?.cancel()
        _uiState.update {
            it.copy(
                activeSticker = null,
                writing = null,
                typing = false,
                imageArmed = it.imageTool,
                editing = null,
            )
        }

        val original = state.editing
        if (original != null) {
            // An edit put down: share the sticker as it was before.
            live.sticker(original)
        } else {
            live.withdrawSticker(sticker.stickerId)
            // Only a new sticker's image is deleted. An edited sticker falls back to its original,
            // which still uses the image.
            if (sticker.hasImage) viewModelScope.launch { stickers.delete(sticker.imageId) }
        }
    }

    /** Picks a placed sticker up again, to move or rewrite it. Ignored while placing a sticker or posting. */
    fun editSticker(stickerId: String) {
        val state = _uiState.value
        if (state.placingSticker || state.posting) return

        val sticker = state.editableStickers.firstOrNull { it.stickerId == stickerId } ?: return
        _uiState.update {
            val text = sticker.text
            // The background is written opaque; its alpha becomes a separate opacity.
            val writing = if (text != null) {
                TextWriting(
                    sticker.stickerId,
                    text.text,
                    text.font,
                    text.textArgb,
                    text.backgroundArgb?.let { argb -> argb or 0xff000000.toInt() },
                    text.backgroundArgb?.let { argb -> (argb ushr 24 and 0xff) / 255f } ?: 1f,
                )
            } else {
                null
            }
            it.copy(
                activeSticker = sticker,
                writing = writing,
                typing = false,
                textArmed = false,
                imageArmed = false,
                imageFrame = sticker.frame,
                editing = sticker,
            )
        }
    }

    /** Shares the held sticker's placement, at most once every 50 ms. */
    private fun sharePlacement() {
        placementShare?.cancel()
        // Wait until 50 ms after the last share. Shared at 1000 and now 1020 gives 30. A negative
        // wait makes delay return at once.
        val wait = placementSharedAt + 50L - System.currentTimeMillis()
        // Each call cancels the one before, so only the newest request runs. The sticker is read
        // when the job runs, so the latest placement goes out.
        placementShare = viewModelScope.launch {
            delay(wait)
            placementSharedAt = System.currentTimeMillis()
            _uiState.value.activeSticker?.let { live.sticker(it) }
        }
    }

    /** Picks up the text tool, unless a sticker is being placed or a post is underway. */
    fun startWriting() {
        // Taking the text tool puts the image tool down first.
        putDownImage()
        // The image tool is put down even when this returns early.
        if (_uiState.value.placingSticker || _uiState.value.posting) return
        _uiState.update { it.copy(textArmed = true, textTool = true) }
    }

    /**
     * Picks up the image tool, unless a sticker is being placed or a post is underway.
     * Words being written are put down first.
     */
    fun startImage() {
        if (_uiState.value.textTool) putDownWrite()
        if (_uiState.value.placingSticker || _uiState.value.posting) return
        _uiState.update { it.copy(imageArmed = true, imageTool = true, pickingPhotoAt = null) }
    }

    /** Forgets the spot picked for an image; the tool stays armed while it is on. */
    fun cancelImage() {
        _uiState.update { it.copy(imageArmed = it.imageTool, pickingPhotoAt = null) }
    }

    /** Whether the tap asks the host to open the image picker. */
    fun imageTap(point: NormalizedPoint): Boolean = toolTap(point) == ToolTap.PICK_IMAGE

    /**
     * What a tap on the open canvas asks for, already deciding any sticker in the hand.
     *
     *  - A tap on the held sticker, its frame included, does nothing.
     *  - While typing, any tap finishes the writing.
     *  - A tap on a placed sticker of the current tool picks it up to edit, after whatever is
     *    in hand is put down.
     *  - A tap that put something down does nothing else.
     *  - With the image tool, the tap picks the spot and asks for the image picker; otherwise
     *    it goes to [placementTap].
     */
    fun toolTap(point: NormalizedPoint): ToolTap {
        val state = _uiState.value
        // While posting or importing a photo, taps are ignored.
        if (state.posting || state.importingPhoto) return ToolTap.NOTHING

        val ratio = state.draft.aspectRatio
        val active = state.activeSticker
        if (active != null && active.covers(point, ratio, frameMargin = frameMargin(active))) {
            return ToolTap.NOTHING
        }

        if (state.typing) {
            finishWriting()
            return ToolTap.NOTHING
        }

        // The topmost sticker under the tap that fits the tool: images for the image tool, words otherwise.
        val pick = state.editableStickers.lastOrNull { sticker ->
            sticker.stickerId != active?.stickerId &&
                (if (state.imageTool) sticker.hasImage else sticker.text != null) &&
                sticker.covers(point, ratio, frameMargin = frameMargin(sticker))
        }

        // This is read before putting down, because putting down clears the sticker and the words.
        val busyHand = active != null || state.writing != null
        if (busyHand) putDownInHand()

        if (pick != null) {
            editSticker(pick.stickerId)
            return ToolTap.NOTHING
        }

        // The tap only put down what was in hand.
        if (busyHand) return ToolTap.NOTHING

        if (state.imageTool) {
            _uiState.update { it.copy(imageArmed = false, pickingPhotoAt = point) }
            return ToolTap.PICK_IMAGE
        }

        placementTap(point)
        return ToolTap.NOTHING
    }

    /** A visible frame reaches past the sticker's border, so taps on it count as on the sticker. */
    private fun frameMargin(sticker: Sticker): Float {
        val shown = sticker.frame ?: return 0f
        if (!shown.isVisible) return 0f
        // The frame width is a fraction of the sticker's shorter side. A width of 0.4 at aspect
        // ratio 2 gives a height of 0.2, so a frame width of 0.1 reaches 0.02 past the border.
        val image = minOf(sticker.width, sticker.width / sticker.aspectRatio)
        return shown.width * image
    }

    /** Puts down whatever is in hand: words first, otherwise the held sticker. */
    private fun putDownInHand() {
        val state = _uiState.value
        when {
            state.writing != null -> putDownWords()
            state.activeSticker != null -> applySticker()
        }
    }

    /** A double tap on held words starts typing them again. */
    fun placementDoubleTap(point: NormalizedPoint): Boolean {
        val state = _uiState.value
        val active = state.activeSticker ?: return false
        if (state.writing == null || state.posting) return false
        // Only a tap on the held sticker counts, its frame included.
        if (!active.covers(point, state.draft.aspectRatio, frameMargin = frameMargin(active))) return false
        _uiState.update { it.copy(typing = true) }
        return true
    }

    /** Puts the image tool down, applying a held image sticker first. */
    private fun putDownImage() {
        val state = _uiState.value
        if (!state.imageTool) return
        // This is applied before the tool is cleared. applySticker re-arms imageArmed, and the
        // update below turns it off again.
        if (state.activeSticker?.hasImage == true) applySticker()
        _uiState.update { it.copy(imageArmed = false, imageTool = false, pickingPhotoAt = null) }
    }

    /** Sets the frame's colour. */
    fun selectFrameColour(argb: Int?) = reframe { it.copy(colour = argb) }

    /** Sets the frame's width, clamped to 0..0.25. */
    fun selectFrameWidth(width: Float) = reframe { it.copy(width = width.coerceIn(0f, 0.25f)) }

    /** Sets the frame's corner rounding, clamped to 0..1. */
    fun selectFrameCorner(corner: Float) = reframe { it.copy(corner = corner.coerceIn(0f, 1f)) }

}
