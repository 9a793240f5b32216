/*
 * Checks the QR scan path without a camera. Frame builds an ImageProxy whose single plane is a
 * greyscale luminance buffer drawn from a QrEncoder matrix. The app's QrAnalyzer decodes that
 * frame and passes each decoded text to its callback. openScanned then sends the text to the
 * invitation or join callback, or returns false when it routes nowhere. A separate rule registers
 * ComponentActivity with Robolectric's package manager before the compose rule launches it. One
 * test instead shows the scan pane's unavailable message when the camera permission is granted but
 * no camera exists.
 */
package app.pritanix.feature.invitations

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.graphics.Rect
import android.media.Image
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import app.pritanix.core.R
import app.pritanix.core.ui.QrEncoder
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The scan job without a camera: the app's own analyser is fed a frame holding the app's own QR code. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /** The compose rule hosts its content in a ComponentActivity, which the app manifest does not list. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            // Runs at order 0 so that the activity is known to the package manager before the
            // compose rule at order 1 tries to start it.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun withTheCameraAllowedButNoneThereTheScanPaneSaysSo() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // Both callbacks throw, so any routing from this pane would fail the test.
        compose.setContent { ScanPane(onInvitation = { error("no camera, no scan") }, onJoin = { error("no camera, no scan") }) }
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText(context.getString(R.string.scanner_unavailable)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun scannedInviteQrReachesTheInvitePreview() {
        // A padding of 24 makes the row stride wider than the image, so decoding succeeds only if
        // the analyser honours getRowStride.
        val frame = Frame(QrEncoder.encode("nibi://invite/tok-42_A.b", size = 300), padding = 24)
        val texts = mutableListOf<String>()
        QrAnalyzer { texts += it }.analyze(frame)

        var token: String? = null
        // openScanned returns true once it has routed; the token handed over is the part of the
        // link after the invite path.
        assertTrue(openScanned(texts.single(), onInvitation = { token = it }, onJoin = { error("not a join link") }))
        assertEquals("tok-42_A.b", token)
        // The analyser must close every frame it is given, including one that decodes.
        assertTrue(frame.closed)
    }

    @Test
    fun framesWithoutANibiLinkRouteNowhere() {
        // With no matrix the frame is 200 by 200 and all white, so nothing decodes; it must still
        // be closed.
        val blank = Frame(null, padding = 0)
        val texts = mutableListOf<String>()
        QrAnalyzer { texts += it }.analyze(blank)
        assertTrue(texts.isEmpty())
        assertTrue(blank.closed)

        // This QR decodes fine, but its text is not an app link, so openScanned refuses it.
        QrAnalyzer { texts += it }.analyze(Frame(QrEncoder.encode("https://example.com/x", size = 300), padding = 0))
        assertFalse(openScanned(texts.single(), onInvitation = { error("routed") }, onJoin = { error("routed") }))
    }

    /** A greyscale frame: the matrix drawn black on white, each row padded by [padding] bytes. */
    internal class Frame(matrix: QrEncoder.Matrix?, padding: Int) : ImageProxy {
        private val side = matrix?.size ?: 200
        /**
         * Bytes per row: the image width plus the padding bytes that sit after each row.
         */
        private val stride = side + padding
        /**
         * Each index maps to x = i % stride and y = i / stride; padding columns (x >= side) stay
         * white. For example, with side 3 and padding 2 the stride is 5, so index 7 is pixel (2,
         * 1).
         */
        private val luminance = ByteArray(stride * side) { i ->
            val x = i % stride
            val y = i / stride
            // 255.toByte() is -1 as a signed byte, which reads as white when taken unsigned.
            if (matrix != null && x < side && matrix[x, y]) 0 else 255.toByte()
        }
        var closed = false

        override fun close() {
            closed = true
        }

        override fun getCropRect() = Rect(0, 0, side, side)
        /**
         * The crop stays the whole image; a requested crop is ignored.
         */
        override fun setCropRect(rect: Rect?) = Unit
        override fun getFormat() = 35
        override fun getHeight() = side
        override fun getWidth() = side
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = stride
                // One byte per pixel, so a pixel's offset within a row equals its x.
                override fun getPixelStride() = 1
                // ByteBuffer.wrap returns a fresh buffer at position 0 on each call, sharing the
                // luminance array.
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
            },
        )
        override fun getImageInfo(): ImageInfo = error("not read by the analyser")
        override fun getImage(): Image? = null
    }
}
