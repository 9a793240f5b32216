/*
 * Protobuf heartbeat ping carrying a nonce in field 1, zero if absent.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class HeartbeatPingDto(
    @ProtoNumber(1) val nonce: Long = 0,
)
