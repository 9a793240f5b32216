/*
 * Protobuf-serializable message with a single stroke id, field 1, defaulting empty.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class StrokeEndDto(
    @ProtoNumber(1) val strokeId: String = "",
)
