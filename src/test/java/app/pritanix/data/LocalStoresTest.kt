/*
 * Exercises three on-device stores built from Robolectric's application context: a session store
 * holding an enrollment behind a generation check, a home layout store for tile pins, spots and
 * sizes, and a sticker store keyed by id. Each test writes through one store and reads back
 * through the same instance.
 */
package app.pritanix.data

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import app.pritanix.data.drawing.LocalStickerStore
import app.pritanix.data.identity.Enrollment
import app.pritanix.data.identity.SessionStore
import app.pritanix.data.preferences.HomeLayoutStore
import app.pritanix.domain.home.TilePin
import app.pritanix.domain.home.TileSize
import app.pritanix.domain.home.TileSpot
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    /**
     * Robolectric supplies this context, and every store in the tests below is constructed from
     * it.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun sessionKeepsEnrollmentAndOnlyTheCurrentGenerationCanFlagIt() = runBlocking {
        val session = SessionStore(context)
        val enrollment = Enrollment("uid", "u1", "d1")
        session.saveEnrollment(enrollment)
        // A generation below the current one is treated as out of date, so flagging with it must
        // leave the saved enrollment and installation id alone; if generation were 5, this call
        // passes 4 and is ignored.
        val stale = session.generation - 1
        session.markNeedsReauthentication(stale)
        assertEquals(enrollment, session.enrollment())
        assertEquals("d1", session.installationId())

        // Flagging with the current generation clears enrollment() but keeps lastEnrollment(), and
        // saving again makes enrollment() return the same value.
        session.markNeedsReauthentication(session.generation)
        assertNull(session.enrollment())
        assertEquals(enrollment, session.lastEnrollment())
        session.saveEnrollment(enrollment)
        assertEquals(enrollment, session.enrollment())
    }

    @Test
    fun homeLayoutKeepsPinsSpotsAndSizes() = runBlocking {
        val layout = HomeLayoutStore(context)
        layout.setPin("c1", TilePin(1, 2, 3, 40L))
        layout.setPin("c2", TilePin(0, 0, 0))
        // Setting a pin to null removes it, so only c1 remains in pins.
        layout.setPin("c2", null)
        // settle stores spots and automatic sizes in one call, and they come back under spots and
        // autoSizes, separate from pins.
        layout.settle(mapOf("c3" to TileSpot(0, 1, 2)), mapOf("c3" to TileSize.TWO_BY_TWO))
        // choices is a Flow, and first() reads its current value once.
        val choices = layout.choices.first()
        assertEquals(mapOf("c1" to TilePin(1, 2, 3, 40L)), choices.pins)
        assertEquals(mapOf("c3" to TileSpot(0, 1, 2)), choices.spots)
        assertEquals(mapOf("c3" to TileSize.TWO_BY_TWO), choices.autoSizes)
    }

    @Test
    fun stickerStoreKeepsImagesWithTheirSize() {
        val stickers = LocalStickerStore(context)
        val png = ByteArrayOutputStream().also {
            // A real 6 by 3 PNG is encoded so the store can read the dimensions from the bytes;
            // PNG is lossless, so the quality argument of 100 has no effect.
            Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val image = stickers.store("s1", png)
        assertEquals(6 to 3, image.widthPx to image.heightPx)
        assertArrayEquals(png, stickers.bytes("s1"))
        stickers.delete("s1")
        // After delete, bytes returns null for the id instead of throwing.
        assertNull(stickers.bytes("s1"))
    }
}
