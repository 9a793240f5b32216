/*
 * Protobuf heartbeat pong with the same field-1 nonce layout as the ping.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class HeartbeatPongDto(
    @ProtoNumber(1) val nonce: Long = 0,
)
