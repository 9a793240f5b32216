/*
 * Protobuf message holding a single reason string as field 1, defaulting to empty.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class SessionLeaveDto(
  @ProtoNumber(1) val reason: String = "",
)
