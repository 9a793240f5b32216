/*
 * Checks DrawingDraft as an immutable value: each edit returns a new draft holding pending strokes
 * and stickers, the order of edit kinds, an undo log and a redo side. Erasing is wrapped in
 * beginErase and endErase, so one gesture forms one undo step. clearPending moves work to the redo
 * side, and seal takes marks out of what undo can remove.
 */
package app.pritanix.domain.drawing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DrawingDraftTest {
    private fun stroke(id: String, vararg xy: Float) = Stroke(
        id, "u1", "d1", Tool.PEN, 0xFF000000.toInt(), .01f,
        xy.toList().chunked(2).map { NormalizedPoint(it[0], it[1]) },
    )

    private fun sticker(id: String) = Sticker(id, "u1", "d1", "img-$id", NormalizedPoint(.5f, .5f), .2f, aspectRatio = 1f)

    private fun DrawingDraft.ids() = pending.map { it.strokeId }

    @Test
    fun undoAndRedoWalkTheEditsAcrossInkAndStickers() {
        val draft = DrawingDraft().add(stroke("a", .1f, .1f)).add(sticker("s")).add(stroke("b", .9f, .9f))
        assertEquals(listOf(EditKind.STROKE, EditKind.STICKER, EditKind.STROKE), draft.pendingOrder)
        // A stroke with no points leaves the draft unchanged and returns the same instance.
        assertSame(draft, draft.add(stroke("empty")))

        // Two undos remove b and then the sticker, leaving only a.
        val undone = draft.undo().undo()
        assertEquals(listOf("a"), undone.ids())
        assertTrue(undone.pendingStickers.isEmpty())
        val redone = undone.redo()
        assertEquals(listOf("s"), redone.pendingStickers.map { it.stickerId })
        assertEquals(listOf(EditKind.STROKE, EditKind.STICKER), redone.pendingOrder)
        // A new edit after an undo drops what could have been redone.
        assertFalse(undone.add(stroke("c", .5f, .5f)).canRedo)
    }

    @Test
    fun oneEraseGestureIsOneUndoStepThatPutsMarksBackInPlace() {
        val draft = DrawingDraft()
            .add(stroke("a", .1f, .1f, .2f, .1f)).add(stroke("b", .5f, .5f)).add(stroke("c", .1f, .3f))
        // The touch at (.15, .1) with radius .01 lies on a's segment from .1 to .2, and the touch
        // at (.1, .3) hits c; b at (.5, .5) is untouched.
        val erased = draft.beginErase()
            .erase(NormalizedPoint(.15f, .1f), .01f)
            .erase(NormalizedPoint(.1f, .3f), .01f)
            .endErase()
        assertEquals(listOf("b"), erased.ids())

        // One undo puts a and c back in their original positions; the next undo removes c, the
        // last one added, and redo repeats the whole erase.
        val restored = erased.undo()
        assertEquals(listOf("a", "b", "c"), restored.ids())
        assertEquals(listOf("a", "b"), restored.undo().ids())
        assertEquals(listOf("b"), restored.redo().ids())
        // A touch that hits nothing records no step.
        assertEquals(erased.undoLog, erased.erase(NormalizedPoint(.9f, .9f), .01f).undoLog)
    }

    @Test
    fun clearingParksPendingWorkAndSealedMarksLeaveTheHistory() {
        val draft = DrawingDraft(liveSessionId = "live-1").add(stroke("a", .1f, .1f)).add(stroke("b", .2f, .2f))
        // Clearing empties the pending work and drops liveSessionId; redo brings both strokes and
        // the session id back.
        val cleared = draft.clearPending()
        assertFalse(cleared.hasUnsavedWork)
        assertNull(cleared.liveSessionId)
        val back = cleared.redo()
        assertEquals(listOf("a", "b"), back.ids())
        assertEquals("live-1", back.liveSessionId)

        // Ids that are not in the draft are ignored. Once a is sealed, undo removes only b, and
        // after that nothing is left to undo or save.
        val sealed = draft.seal(setOf("a", "unknown"))
        assertEquals(setOf("a"), sealed.sealed)
        assertEquals(listOf("a"), sealed.undo().ids())
        assertFalse(sealed.undo().hasUnsavedWork)
        assertFalse(sealed.undo().canUndo)
        // clearPending keeps sealed strokes.
        assertEquals(listOf("a"), sealed.clearPending().ids())
    }
}
