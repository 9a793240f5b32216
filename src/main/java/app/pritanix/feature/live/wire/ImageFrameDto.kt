package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoIntegerType
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoType

/**
 * Wire form of an image frame: an optional packed [argb] colour, a [width] and a
 * [corner] value.
 */
@Serializable
data class ImageFrameDto(
    /** Packed ARGB colour, encoded as a fixed-width integer. */
    @ProtoNumber(1) @ProtoType(ProtoIntegerType.FIXED) val argb: Int? = null,
    @ProtoNumber(2) val width: Float = 0f,
    @ProtoNumber(3) val corner: Float = 0f,
)
