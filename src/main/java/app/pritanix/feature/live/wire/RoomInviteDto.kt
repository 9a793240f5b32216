/*
 * Protobuf payload holding a single room id at field 1, empty when absent.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class RoomInviteDto(
    @ProtoNumber(1) val roomId: String = "",
)
