/*
 * Describes one stroke operation as a protobuf message, with each field pinned to a fixed field
 * number.
 */
package app.pritanix.data.revision

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoIntegerType
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoType

/**
 * colorArgb uses FIXED encoding, so its 32 bits always take four bytes, negative ARGB values
 * included.
 */
@Serializable
internal data class StrokeOperationDto(
    @ProtoNumber(1) val strokeId: String = "",
    @ProtoNumber(2) val authorUserId: String = "",
    @ProtoNumber(3) val authorDeviceId: String = "",
    @ProtoNumber(4) val tool: Int = 0,
    @ProtoNumber(5) @ProtoType(ProtoIntegerType.FIXED) val colorArgb: Int = 0,
    @ProtoNumber(6) val width: Float = 0f,
    @ProtoNumber(7) val points: List<PointDto> = emptyList(),
    @ProtoNumber(8) val brushVersion: Int = 0,
)
