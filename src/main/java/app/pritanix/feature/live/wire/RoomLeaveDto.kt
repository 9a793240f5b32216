package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Unsubscribes this socket from one room.
 */
@Serializable
data class RoomLeaveDto(
    @ProtoNumber(1) val roomId: String = "",
    /**
     * Whether work in the room keeps running after leaving.
     */
    @ProtoNumber(2) val keepsWork: Boolean = false,
)
