/*
 * Protobuf message that describes the start of a stroke, carrying its drawing settings and a list
 * of points.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoIntegerType
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoType

/**
 * Defaults let absent fields decode as zero or empty, and colorArgb is sent as a fixed 32-bit
 * value, avoiding the ten-byte varint that negative Ints would need.
 */
@Serializable
data class StrokeBeginDto(
    @ProtoNumber(1) val strokeId: String = "",
    @ProtoNumber(2) val tool: Int = 0,
    @ProtoNumber(3) @ProtoType(ProtoIntegerType.FIXED) val colorArgb: Int = 0,
    @ProtoNumber(4) val width: Float = 0f,
    @ProtoNumber(5) val points: List<PointDto> = emptyList(),
    @ProtoNumber(6) val brushVersion: Int = 0,
)
