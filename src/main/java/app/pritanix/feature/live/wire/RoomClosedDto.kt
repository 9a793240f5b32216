/*
 * Protobuf payload with the room id at field 1 and the reason at field 2; an absent field decodes
 * as an empty string.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class RoomClosedDto(
    @ProtoNumber(1) val roomId: String = "",
    @ProtoNumber(2) val reason: String = "",
)
