/*
 * Defines the protobuf shape of an image frame: an optional argb value, plus width and corner
 * floats defaulting to zero.
 */
package app.pritanix.data.revision

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoIntegerType
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoType

/**
 * argb defaults to null, so an absent field stays distinct from zero; FIXED always writes four
 * bytes, even for negative values.
 */
@Serializable
internal data class ImageFrameDto(
    @ProtoNumber(1) @ProtoType(ProtoIntegerType.FIXED) val argb: Int? = null,
    @ProtoNumber(2) val width: Float = 0f,
    @ProtoNumber(3) val corner: Float = 0f,
)
