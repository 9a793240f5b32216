/*
 * Protobuf message for one placed text element: ids of text, author and device, content, font,
 * colors, and placement by center, width, rotation and aspect ratio. Every field has a default, so
 * absent fields decode as empty, zero or null.
 */
package app.pritanix.data.revision

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoIntegerType
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoType

/**
 * Colors use fixed 32-bit encoding, so negative ARGB values take four bytes rather than a ten-byte
 * varint.
 */
@Serializable
internal data class TextOperationDto(
    @ProtoNumber(1) val textId: String = "",
    @ProtoNumber(2) val authorUserId: String = "",
    @ProtoNumber(3) val authorDeviceId: String = "",
    @ProtoNumber(4) val text: String = "",
    @ProtoNumber(5) val font: Int = 0,
    @ProtoNumber(6) @ProtoType(ProtoIntegerType.FIXED) val textArgb: Int = 0,
    // 0xAARRGGBB values above Int.MAX_VALUE are stored as negative signed ints
    @ProtoNumber(7) @kotlinx.serialization.protobuf.ProtoType(kotlinx.serialization.protobuf.ProtoIntegerType.FIXED) val backgroundArgb: Int? = null,
    @ProtoNumber(8) val center: PointDto? = null,
    @ProtoNumber(9) val width: Float = 0f,
    @ProtoNumber(10) val rotationDegrees: Float = 0f,
    @ProtoNumber(11) val aspectRatio: Float = 0f,
)
