/*
 * Tests NibiColorPicker in a Compose rule under Robolectric, driving it with clicks and touch
 * gestures and checking what it hands back through its callbacks. A first rule registers
 * ComponentActivity with the shadow package manager so the compose rule can host its content. Each
 * test calls showPicker, which fills every callback it is not given with a no-op. It then passes
 * lambdas that record previews, confirmations, removals and palette moves, and asserts on those
 * records once the interaction is done.
 */
package app.pritanix.core.ui.nibi

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.pritanix.core.R
import app.pritanix.core.ui.ColourMath
import app.pritanix.domain.drawing.ColourPalette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NibiColorPickerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The compose rule hosts its content in a ComponentActivity, which the app manifest does not list. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            // Order 0 puts this before the compose rule launches its activity, and
            // addActivityIfNotPresent keeps any entry already registered.
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    /**
     * Order 1 makes this rule start only after the host activity has been registered.
     */
    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** Shows the picker; the callbacks a test doesn't pass do nothing. */
    private fun showPicker(
        initial: () -> Int = { 0xFF1D231E.toInt() },
        recent: List<Int> = emptyList(),
        palettes: List<ColourPalette> = emptyList(),
        onPreview: (Int) -> Unit = {},
        onConfirm: (Int) -> Unit = {},
        onRemoveColour: (String, Int) -> Unit = { _, _ -> },
        onMovePalette: (String, Int) -> Unit = { _, _ -> },
    ) = compose.setContent {
        // initial is a lambda called inside the composition, so a state it reads, as in the second
        // test, recomposes the picker with the new value.
        NibiColorPicker(
            initial = initial(),
            recent = recent,
            palettes = palettes,
            onPreview = onPreview,
            onConfirm = onConfirm,
            onAddColour = {},
            addedAlready = { false },
            onAddColourTo = { _, _ -> },
            onRemoveColour = onRemoveColour,
            onNewPalette = {},
            onDeletePalette = {},
            onMovePalette = onMovePalette,
        )
    }

    @Test
    fun pickingARecentColourThenConfirmingHandsThatColourBack() {
        val red = 0xFFFF0000.toInt()
        val previews = mutableListOf<Int>()
        var confirmed: Int? = null
        showPicker(recent = listOf(red), onPreview = { previews += it }, onConfirm = { confirmed = it })

        // The recent swatch's description carries its hex form, so red is found as #FF0000.
        compose.onNodeWithContentDescription(context.getString(R.string.colour_picker_recent_colour, "#FF0000"))
            .performClick()
        compose.onNodeWithText(context.getString(R.string.colour_picker_done)).performClick()

        // A pick may send several previews, so the test only checks that red is among them.
        assertTrue(red in previews)
        assertEquals(red, confirmed)
    }

    @Test
    fun wheelAndToneFollowTheNewInitialColourAfterItChanges() {
        val initial = mutableIntStateOf(0xFF1D231E.toInt())
        var confirmed: Int? = null
        showPicker(initial = { initial.intValue }, onConfirm = { confirmed = it })
        val done = compose.onNodeWithText(context.getString(R.string.colour_picker_done))
        val wheel = compose.onNodeWithContentDescription(context.getString(R.string.colour_picker_hue))
        val tone = compose.onNodeWithContentDescription(context.getString(R.string.colour_picker_tone))
        // Both are used once first, so their gestures are running when the colour changes.
        wheel.performTouchInput { click(Offset(centerX, height * 0.05f)) }
        tone.performTouchInput { click(center) }
        // As after picking a colour from the drawing: the shown initial changes to red.
        compose.runOnIdle { initial.intValue = 0xFFFF0000.toInt() }
        // Done must hand back the new initial red, not a colour left from the earlier wheel and
        // tone taps.
        done.performClick()
        assertEquals(0xFFFF0000.toInt(), confirmed)

        // A tap low on the ring picks a blue hue.
        wheel.performTouchInput { click(Offset(centerX, height * 0.95f)) }
        done.performClick()
        val blue = confirmed!!
        // The blue channel is the low byte and red is bits 16 to 23, so for 0xFF0000FF the check
        // reads 0xFF > 0x00.
        assertTrue((blue and 0xFF) > ((blue shr 16) and 0xFF))

        // The tone slider's left end is black.
        tone.performTouchInput { click(Offset(1f, centerY)) }
        done.performClick()
        // The expected value is opaque black, so the alpha byte stays 0xFF.
        assertEquals(0xFF000000.toInt(), confirmed)
    }

    @Test
    fun editingRemovesTheTappedSlotAndDraggingMovesAPaletteByRows() {
        val green = 0xFF00FF00.toInt()
        // The null entries are empty slots, so palette b holds blue at index 0, green at index 1
        // and an empty slot at index 2.
        val palettes = listOf(
            ColourPalette("a", listOf(0xFFFF0000.toInt(), null), builtIn = false),
            ColourPalette("b", listOf(0xFF0000FF.toInt(), green, null), builtIn = false),
            ColourPalette("c", listOf(null), builtIn = false),
        )
        val removed = mutableListOf<Pair<String, Int>>()
        val moved = mutableListOf<Pair<String, Int>>()
        showPicker(
            palettes = palettes,
            onRemoveColour = { id, index -> removed += id to index },
            onMovePalette = { id, delta -> moved += id to delta },
        )
        compose.onNodeWithText(context.getString(R.string.colour_picker_tab_palettes)).performClick()
        // Palette names are numbered from 1 by position, so name 2 is palette "b".
        val second = context.getString(R.string.colour_picker_palette_name, 2)

        // The second palette's handle dragged far down lands on the last row: one row on.
        compose.onNodeWithContentDescription(context.getString(R.string.colour_picker_move_palette, second))
            .performTouchInput {
                down(center)
                // Twenty moves of 100 px carry the finger 2000 px down, past the last of three
                // rows. That ends one row after b's own row, which gives a delta of 1.
                repeat(20) { moveBy(Offset(0f, 100f)) }
            }
            // Frames pass before the finger lifts, as on a device.
            .performTouchInput { up() }
        // runOnIdle waits until the callback fired by the lift has run before the list is read.
        compose.runOnIdle { assertEquals(listOf("b" to 1), moved) }

        // Edit mode makes a tap on a slot remove it. Green sits at index 1 of "b", so the expected
        // record is ("b", 1).
        compose.onNodeWithContentDescription(context.getString(R.string.colour_picker_edit_palettes)).performClick()
        compose.onNodeWithContentDescription(
            context.getString(R.string.colour_picker_palette_colour, second, ColourMath.toHex(green)),
        ).performClick()
        compose.runOnIdle { assertEquals(listOf("b" to 1), removed) }
    }
}
