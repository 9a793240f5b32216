/*
 * Runs one Robolectric test on a bare Application and reads a plural, a formatted string, a
 * drawable, a font and a widget XML file through the resources, asserting on each value it gets
 * back.
 */
package app.pritanix.core

import android.app.Application
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import app.pritanix.feature.widget.R as WidgetR

/** The ids in the given R classes reach the resources aapt built from src/main/res. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppResourcesTest {
    @Test
    fun givenIdsResolveToTheAppsStringsArtAndFont() {
        val context = RuntimeEnvironment.getApplication()
        val res = context.resources
        // Quantities 1 and 3 pick different plural forms, so both wordings are checked.
        assertEquals("1 person joined", res.getQuantityString(R.plurals.links_joined, 1, 1))
        assertEquals("3 people joined", res.getQuantityString(R.plurals.links_joined, 3, 3))
        assertEquals("Version 0.24.0 (24)", res.getString(R.string.app_info_version, "0.24.0", "24"))
        assertTrue(ContextCompat.getDrawable(context, R.drawable.nibi_mascot_hey)!!.intrinsicWidth > 0)
        assertNotNull(ResourcesCompat.getFont(context, R.font.nunito))
        // After two calls to next() the parser stands on the root element, whose tag name must be
        // appwidget-provider.
        assertEquals("appwidget-provider", res.getXml(WidgetR.xml.doodle_widget_info).run { next(); next(); name })
    }
}
