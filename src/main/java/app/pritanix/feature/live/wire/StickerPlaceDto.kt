/*
 * Describes one placed sticker as a protobuf message; every field has a default, so decoding
 * tolerates any absent field.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Fields are matched on the wire by their ProtoNumber, so changing a number breaks previously
 * encoded data.
 */
@Serializable
data class StickerPlaceDto(
    @ProtoNumber(1) val stickerId: String = "",
    @ProtoNumber(2) val imageId: String = "",
    @ProtoNumber(3) val center: PointDto? = null,
    @ProtoNumber(4) val width: Float = 0f,
    @ProtoNumber(5) val rotationDegrees: Float = 0f,
    @ProtoNumber(6) val aspectRatio: Float = 0f,
    @ProtoNumber(7) val text: PlacedTextDto? = null,
    @ProtoNumber(8) val frame: ImageFrameDto? = null,
)
