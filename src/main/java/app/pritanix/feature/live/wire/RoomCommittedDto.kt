/*
 * Protobuf payload with the room id at field 1 and repeated mark ids at field 2; an absent field
 * decodes as empty.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class RoomCommittedDto(
    @ProtoNumber(1) val roomId: String = "",
    @ProtoNumber(2) val markIds: List<String> = emptyList(),
)
