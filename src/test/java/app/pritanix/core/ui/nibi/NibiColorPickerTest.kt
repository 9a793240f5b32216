package app.pritanix.core.ui.nibi

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.pritanix.core.R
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
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun pickingARecentColourThenConfirmingHandsThatColourBack() {
        val red = 0xFFFF0000.toInt()
        val previews = mutableListOf<Int>()
        var confirmed: Int? = null
        compose.setContent {
            NibiColorPicker(
                initial = 0xFF1D231E.toInt(),
                recent = listOf(red),
                palettes = emptyList(),
                onPreview = { previews += it },
                onConfirm = { confirmed = it },
                onAddColour = {},
                addedAlready = { false },
                onAddColourTo = { _, _ -> },
                onRemoveColour = { _, _ -> },
                onNewPalette = {},
                onDeletePalette = {},
                onMovePalette = { _, _ -> },
            )
        }

        compose.onNodeWithContentDescription(context.getString(R.string.colour_picker_recent_colour, "#FF0000"))
            .performClick()
        compose.onNodeWithText(context.getString(R.string.colour_picker_done)).performClick()

        assertTrue(red in previews)
        assertEquals(red, confirmed)
    }
}
