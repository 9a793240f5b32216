/*
 * Feeds CameraX analysis frames to a ZXing QR reader and passes any decoded text to onText; frames
 * without a readable code produce no call.
 */
package app.pritanix.feature.invitations

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes QR codes from the luminance plane of each camera frame with ZXing.
 */
internal class QrAnalyzer(private val onText: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = QRCodeReader()
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes.firstOrNull()
            if (plane != null) {
                val bytes = ByteArray(plane.buffer.remaining())
                plane.buffer.get(bytes)
                // rowStride is used as the data width so that padded rows line up: with width 640
                // and rowStride 704, each row is read as 704 bytes and cropped to 640.
                val source = PlanarYUVLuminanceSource(
                    bytes,
                    plane.rowStride,
                    image.height,
                    0,
                    0,
                    image.width.coerceAtMost(plane.rowStride),
                    image.height,
                    false,
                )
                // Decode failures, including frames with no code, become null instead of reaching
                // the outer catch.
                runCatching { reader.decode(BinaryBitmap(HybridBinarizer(source)), hints) }
                    .getOrNull()
                    ?.text
                    ?.let(onText)
            }
        } catch (_: Throwable) {
            // A bad frame is ignored; the next one is tried.
        }
        reader.reset()
        // Closing the frame lets CameraX deliver the next one; a frame that is never closed stalls
        // analysis.
        image.close()
    }
}
