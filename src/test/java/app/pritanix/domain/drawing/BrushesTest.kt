/*
 * Checks how Brushes picks a spec by version and where Stamps.along places stamps. A stroke's
 * brushVersion selects the newest spec for its tool that is not newer than that version. The pen
 * lays no stamps, while each stamped tool lays several inside the stroke's horizontal span.
 */
package app.pritanix.domain.drawing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BrushesTest {
    private fun stroke(tool: Tool, brushVersion: Int = 1) = Stroke(
        "s1", "u1", "d1", tool, 0xFF112233.toInt(), .01f,
        listOf(NormalizedPoint(.1f, .5f), NormalizedPoint(.6f, .5f)), brushVersion,
    )

    @Test
    fun strokesReplayWithTheNewestBrushNotNewerThanTheirVersion() {
        assertEquals(2, Brushes.spec(Tool.BRUSH, 2).version)
        // Asking for version 9 gives 3, the newest brush spec, while asking for 2 gives exactly 2.
        assertEquals(3, Brushes.spec(Tool.BRUSH, 9).version)
        assertEquals(1, Brushes.spec(Tool.PENCIL, 1).version)
        assertEquals(Brushes.current(Tool.HIGHLIGHTER), stroke(Tool.HIGHLIGHTER, brushVersion = 3).brush)
        // ushr 24 takes the alpha byte, so the version 1 highlighter renders opaque black at alpha
        // 89 out of 255.
        assertEquals(89, Brushes.spec(Tool.HIGHLIGHTER, 1).renderedArgb(0xFF000000.toInt()) ushr 24)
    }

    @Test
    fun stampedBrushesLayStampsAlongTheStrokeAndPlainOnesNone() {
        val pen = stroke(Tool.PEN)
        assertTrue(Stamps.along(pen, pen.brush, 1f).isEmpty())
        for (tool in listOf(Tool.BRUSH, Tool.PENCIL, Tool.HIGHLIGHTER, Tool.MARKER, Tool.AIRBRUSH, Tool.CALLIGRAPHY)) {
            val stamped = stroke(tool, brushVersion = 9)
            val stamps = Stamps.along(stamped, stamped.brush, 1f)
            assertTrue("$tool", stamps.size > 1 && stamps.all { it.size > 0f && it.alpha in 0f..1f })
            // The stroke runs from x .1 to .6, and stamps may extend .05 beyond either end.
            assertTrue("$tool", stamps.all { it.x in .05f..0.65f })
        }
    }
}
