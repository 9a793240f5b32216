package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Subscribes this socket to one room.
 */
@Serializable
data class RoomJoinDto(
    @ProtoNumber(1) val roomId: String = "",
    /**
     * Highest room sequence already seen, 0 by default.
     */
    @ProtoNumber(2) val lastSequence: Long = 0,
)
