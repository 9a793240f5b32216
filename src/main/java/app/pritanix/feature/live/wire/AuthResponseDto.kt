/*
 * Protobuf auth response holding signature bytes in field 1, empty if absent.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class AuthResponseDto(
    @ProtoNumber(1) val signature: ByteArray = ByteArray(0),
)
