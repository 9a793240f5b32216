package app.pritanix.core.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Encodes text to a QR matrix via ZXing. */
object QrEncoder {

    /** The QR matrix for [content], requested at [size]×[size]. */
    fun encode(content: String, size: Int = 512): Matrix {
        // Blank content is rejected here with IllegalArgumentException before ZXing is called.
        require(content.isNotBlank()) { "QR content must not be blank." }
        val bitMatrix = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
            ),
        )
        // ZXing can return a matrix larger than the requested size when the code needs more
        // modules, so the real width is used.
        val width = bitMatrix.width
        val height = bitMatrix.height
        val bits = BooleanArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Flattened row-major: (3, 2) in a width-10 matrix lands at index 23.
                bits[y * width + x] = bitMatrix[x, y]
            }
        }
        // The result is square because both requested dimensions are the same size.
        return Matrix(size = width, bits = bits)
    }

    /** A square QR module matrix. [bits] has size*size entries, row-major; true = dark module. */
    data class Matrix(val size: Int, val bits: BooleanArray) {
        operator fun get(x: Int, y: Int): Boolean = bits[y * size + x]

        /**
         * Arrays compare by identity by default, so equality and hash use the array contents.
         */
        override fun equals(other: Any?): Boolean =
            other is Matrix && size == other.size && bits.contentEquals(other.bits)

        override fun hashCode(): Int = 31 * size + bits.contentHashCode()
    }
}
