package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Wire form of a single sampled point. */
@Serializable
data class PointDto(
    @ProtoNumber(1) val x: Float = 0f,
    @ProtoNumber(2) val y: Float = 0f,
    // `pressure` and `timeOffsetMillis` are nullable with null defaults, so
    // a missing value is omitted rather than encoded as zero.
    @ProtoNumber(3) val pressure: Float? = null,
    @ProtoNumber(4) val timeOffsetMillis: Int? = null,
)
