/*
 * Protobuf-serializable message pairing a stroke id (field 1) with an ordered point list (field
 * 2), both defaulting empty.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class StrokePointsDto(
    @ProtoNumber(1) val strokeId: String = "",
    @ProtoNumber(2) val points: List<PointDto> = emptyList(),
)
