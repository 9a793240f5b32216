package app.pritanix.feature.invitations

import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import app.pritanix.core.ui.QrEncoder
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scan job without a camera: the app's own analyser is fed a frame holding the app's own QR code. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @Test
    fun scannedInviteQrReachesTheInvitePreview() {
        val frame = Frame(QrEncoder.encode("nibi://invite/tok-42_A.b", size = 300), padding = 24)
        val texts = mutableListOf<String>()
        QrAnalyzer { texts += it }.analyze(frame)

        var token: String? = null
        assertTrue(openScanned(texts.single(), onInvitation = { token = it }, onJoin = { error("not a join link") }))
        assertEquals("tok-42_A.b", token)
        assertTrue(frame.closed)
    }

    @Test
    fun framesWithoutANibiLinkRouteNowhere() {
        val blank = Frame(null, padding = 0)
        val texts = mutableListOf<String>()
        QrAnalyzer { texts += it }.analyze(blank)
        assertTrue(texts.isEmpty())
        assertTrue(blank.closed)

        QrAnalyzer { texts += it }.analyze(Frame(QrEncoder.encode("https://example.com/x", size = 300), padding = 0))
        assertFalse(openScanned(texts.single(), onInvitation = { error("routed") }, onJoin = { error("routed") }))
    }

    /** A greyscale frame: the matrix drawn black on white, each row padded by [padding] bytes. */
    private class Frame(matrix: QrEncoder.Matrix?, padding: Int) : ImageProxy {
        private val side = matrix?.size ?: 200
        private val stride = side + padding
        private val luminance = ByteArray(stride * side) { i ->
            val x = i % stride
            val y = i / stride
            if (matrix != null && x < side && matrix[x, y]) 0 else 255.toByte()
        }
        var closed = false

        override fun close() {
            closed = true
        }

        override fun getCropRect() = Rect(0, 0, side, side)
        override fun setCropRect(rect: Rect?) = Unit
        override fun getFormat() = 35
        override fun getHeight() = side
        override fun getWidth() = side
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = stride
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
            },
        )
        override fun getImageInfo(): ImageInfo = error("not read by the analyser")
        override fun getImage(): Image? = null
    }
}
