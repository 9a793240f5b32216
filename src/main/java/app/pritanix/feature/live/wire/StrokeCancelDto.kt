/*
 * Protobuf-serializable message holding one stroke id as field 1, defaulting empty.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class StrokeCancelDto(
    @ProtoNumber(1) val strokeId: String = "",
)
