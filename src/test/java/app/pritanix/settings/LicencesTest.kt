/*
 * Loads the licence sections from the application context and checks both lists. The bundled texts
 * must include Nunito with its font licence and webrtc, sorted case-insensitively. The library
 * report must list the material3 artifact with an Apache licence and an http URL.
 */
package app.pritanix.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicencesTest {
    @Test
    fun licencesScreenListsTheShippedTextsAndTheLibraryReport() {
        val (bundled, libraries) = loadLicenceSections(ApplicationProvider.getApplicationContext<Context>())

        val nunito = bundled.single { it.id == "bundled:Nunito" }
        assertTrue(nunito.text!!.contains("SIL OPEN FONT LICENSE"))
        assertTrue(bundled.any { it.id == "bundled:webrtc" })
        // Sorted by name, ignoring case.
        assertEquals(bundled.map { it.name.lowercase() }.sorted(), bundled.map { it.name.lowercase() })

        val material3 = libraries.single { it.id == "androidx.compose.material3:material3-android" }
        assertTrue(material3.licenceName.contains("Apache"))
        assertTrue(material3.url!!.startsWith("http"))
    }
}
