/*
 * Checks two note rules in the domain layer. The first is how a drawing draft is rebased onto the
 * edits the server already holds. The second is which revision id counts as news for a note.
 */
package app.pritanix.domain.note

import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CanonicalRebaseTest {
    /**
     * Every field except the id is fixed, so the strokes in these tests differ only by id.
     */
    private fun stroke(id: String) =
        Stroke(id, "u1", "d1", Tool.PEN, 0xFF000000.toInt(), .01f, listOf(NormalizedPoint(.5f, .5f)))

    @Test
    fun rebaseCommitsWhatLandedAndKeepsWhatHasNot() {
        val a = stroke("a")
        val b = stroke("b")
        val s = Sticker("s", "u1", "d1", "img", NormalizedPoint(.5f, .5f), .2f, aspectRatio = 1f)
        // The draft holds stroke a, then sticker s, then stroke b, and a and b are sealed.
        val draft = DrawingDraft().add(a).add(s).add(b).seal(setOf("a", "b"))

        // The server holds only a. So a moves to committed, b and s stay pending with the sticker
        // still ahead of b in the pending order, and only b stays sealed.
        val rebased = draft.rebasedOn(listOf(a), canonicalStickers = emptyList(), canonicalOrder = listOf(EditKind.STROKE))
        assertEquals(listOf(a), rebased.committed)
        assertEquals(listOf(b), rebased.pending)
        assertEquals(listOf(s), rebased.pendingStickers)
        assertEquals(listOf(EditKind.STICKER, EditKind.STROKE), rebased.pendingOrder)
        assertEquals(setOf("b"), rebased.sealed)
    }

    @Test
    fun onlyAnotherRevisionIsNews() {
        val note = Note("n1", "c1", "u1", null, null, "r1", 1, 0L, 0L)
        assertTrue(isNewsFor(note, "r2"))
        assertFalse(isNewsFor(note, "r1"))
        // A blank revision id is not news, and neither is a missing note.
        assertFalse(isNewsFor(note, " "))
        assertFalse(isNewsFor(null, "r2"))
    }
}
