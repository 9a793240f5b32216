package app.pritanix.feature.canvas

import androidx.lifecycle.ViewModel
import app.pritanix.core.drawing.TextPainter
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.live.LiveCanvasSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.UUID

class CanvasViewModel(
    internal val live: LiveCanvasSession,
) : ViewModel() {
    internal val _uiState = MutableStateFlow(CanvasUiState())
    private var placementShare: Job? = null
    private var authorUserId: String = ""
    private var authorDeviceId: String = ""

    /**
     * Applies [change] to the frame look. The reopened image sticker keeps its
     * own frame while it is the active one; otherwise the new frame is shown.
     */
    private fun reframe(change: (ImageFrame) -> ImageFrame) {
        val next = change(_uiState.value.frameLook)
        _uiState.update {
            it.copy(
                imageFrame = when {
                    // A reopened image sticker that is active keeps its own frame, while frameLook
                    // always takes the new value.
                    it.editing?.hasImage == true && it.activeSticker?.hasImage == true -> it.imageFrame
                    else -> next
                },
                frameLook = next,
                activeSticker = it.activeSticker?.let { sticker ->
                    if (sticker.hasImage) sticker.copy(imageFrame = next.takeIf { next.isVisible }) else sticker
                },
            )
        }
        if (_uiState.value.activeSticker?.hasImage == true) sharePlacement()
    }

    fun placementTap(point: NormalizedPoint) {
        val state = _uiState.value
        if (state.choosingImageSpot && !state.imageTool) {
            _uiState.update { it.copy(choosingImageSpot = false, imageSpot = point) }
            return
        }
        if (!state.choosingTextSpot) return
        // Each tap starts a writing with a fresh id and empty text.
        val writing = state.textLook.copy(stickerId = UUID.randomUUID().toString(), text = "")
        val block = TextPainter.measure(writing.text, writing.font)
        _uiState.update {
            it.copy(
                activeSticker = Sticker(
                    writing.stickerId,
                    authorUserId,
                    authorDeviceId,
                    "",
                    point,
                    // Measured pixels to a normalized width (1/1280).
                    block.width * 0.00078125f,
                    aspectRatio = block.aspectRatio,
                    text = writing.written,
                ),
                writing = writing,
                typing = true,
                choosingTextSpot = false,
            )
        }
    }

    fun updateText(text: String) {
        rewrite { it.copy(text = text) }
    }

    fun selectFont(font: TextFont) {
        restyle { it.copy(font = font) }
    }

    fun selectTextColor(argb: Int) {
        restyle { it.copy(color = argb) }
    }

    fun selectTextBackground(argb: Int?) {
        restyle { it.copy(background = argb) }
    }

    fun selectBoxOpacity(opacity: Float) {
        // Opacity is kept between 0.03 and 1.
        restyle { it.copy(boxOpacity = opacity.coerceIn(0.03f, 1f)) }
    }

    /** Carries the style into the next sticker unless a reopened sticker is being written, then applies it. */
    private fun restyle(change: (TextWriting) -> TextWriting) {
        _uiState.update { state ->
            if (state.writing == null || state.editing == null) {
                // The stored look keeps only style: its stickerId and text are cleared so the next
                // sticker gets its own.
                state.copy(textLook = change(state.textLook).copy(stickerId = "", text = ""))
            } else {
                state
            }
        }
        // This has no effect unless a writing and an active sticker both exist.
        rewrite(change)
    }

    private fun putDownWrite() {
        if (_uiState.value.writing != null) putDownWords()
        _uiState.update { it.copy(choosingTextSpot = false, textTool = false) }
    }

    /**
     * Applies [change] to the current writing and resizes the active sticker so the
     * text keeps its on-screen scale. A sticker that became blank is withdrawn.
     */
    private fun rewrite(change: (TextWriting) -> TextWriting) {
        var wasShown = false
        var nowShown = false
        _uiState.update { state ->
            val writing = state.writing
            val previous = state.activeSticker
            if (writing != null && previous != null) {
                val next = change(writing)
                val before = previous.text ?: writing.written
                // Width per measured pixel keeps the on-screen scale across edits: a 0.1 wide
                // sticker over 128 px of text gives 0.00078125, so 256 px of new text yields 0.2,
                // clamped to 0.05..1.5.
                val perPixel = previous.width / TextPainter.measure(before.text, before.font).width
                val block = TextPainter.measure(next.text, next.font)
                // These flags are set inside the update lambda, so they reflect the run whose
                // result was stored if the update retries.
                wasShown = before.text.isNotBlank()
                nowShown = next.text.isNotBlank()
                state.copy(
                    activeSticker = previous.copy(
                        width = (block.width * perPixel).coerceIn(0.05f, 1.5f),
                        aspectRatio = block.aspectRatio,
                        text = next.written,
                    ),
                    writing = next,
                )
            } else {
                state
            }
        }
        val shown = _uiState.value.activeSticker ?: return
        // A sticker is shared only while its text is non-blank. It is withdrawn once, on the edit
        // that blanks it, after cancelling any pending placement share.
        if (nowShown) {
            sharePlacement()
        } else if (wasShown) {
            placementShare?.cancel()
            live.withdrawSticker(shown.stickerId)
        }
    }

    fun finishWriting() {
        val state = _uiState.value
        if (state.writing == null) return
        val sticker = state.activeSticker
        // Trailing whitespace is dropped, so whitespace-only text counts as blank.
        val words = sticker?.text?.text?.trimEnd() ?: ""
        if (sticker != null && words.isNotBlank()) {
            // Text is rewritten only when trimming changed it, which avoids a redundant share.
            if (words != sticker.text?.text) updateText(words)
            // The sticker stays active and is not applied here. Only typing ends.
            _uiState.update { it.copy(typing = false) }
            return
        }
        putDownWords()
    }

    fun putDownWords() {
        val state = _uiState.value
        if (state.writing == null) return
        val sticker = state.activeSticker
        val words = sticker?.text?.text?.trimEnd() ?: ""
        if (sticker != null && words.isNotBlank()) {
            if (words != sticker.text?.text) updateText(words)
            // The sticker is applied before typing is cleared.
            applySticker()
            _uiState.update { it.copy(typing = false) }
            waitForNextWords()
            return
        }
        placementShare?.cancel()
        _uiState.update { it.copy(activeSticker = null, writing = null, typing = false, editing = null) }
        waitForNextWords()
        // This reads editing from the snapshot taken before it was reset to null above.
        val editing = state.editing
        if (editing != null) {
            // A reopened sticker left blank is removed from the draft.
            var before: DrawingDraft = _uiState.value.draft
            var after: DrawingDraft = before
            // before and after are captured inside the update, so the shared change matches the
            // draft actually stored.
            _uiState.update {
                before = it.draft
                after = it.draft.removeStickers(setOf(editing.stickerId))
                it.copy(draft = after)
            }
            sharePendingChange(before, after)
            persist()
        } else if (sticker != null) {
            live.withdrawSticker(sticker.stickerId)
        }
    }

    fun deleteSticker() {
        val state = _uiState.value
        if (state.activeSticker == null) return
        val reopened = state.editing
        // A sticker that was not reopened is cancelled without touching the draft.
        if (reopened == null) {
            cancelSticker()
            waitForNextWords()
            return
        }
        placementShare?.cancel()
        _uiState.update {
            it.copy(
                activeSticker = null,
                writing = null,
                typing = false,
                choosingImageSpot = it.imageTool,
                editing = null,
            )
        }
        waitForNextWords()
        var before: DrawingDraft = _uiState.value.draft
        var after: DrawingDraft = before
        _uiState.update {
            before = it.draft
            after = it.draft.removeStickers(setOf(reopened.stickerId))
            it.copy(draft = after)
        }
        sharePendingChange(before, after)
        persist()
    }

    /** While the text tool is on, the next tap starts a new piece of writing. */
    private fun waitForNextWords() {
        _uiState.update { state ->
            if (state.textTool) state.copy(choosingTextSpot = true) else state
        }
    }

    fun cancelWriting() {
        if (_uiState.value.writing == null) {
            // With nothing being written, cancelling leaves the text tool entirely.
            _uiState.update { it.copy(choosingTextSpot = false, textTool = false) }
            return
        }
        cancelSticker()
        waitForNextWords()
    }
}
