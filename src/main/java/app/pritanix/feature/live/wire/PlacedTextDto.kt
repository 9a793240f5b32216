package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoIntegerType
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.protobuf.ProtoType

/**
 * Wire form of a placed text label. Both ARGB colors are encoded as
 * `fixed32`. `backgroundArgb` is nullable with a null default, so an
 * absent background is omitted from the encoding.
 */
@Serializable
data class PlacedTextDto(
    @ProtoNumber(1) val text: String = "",
    @ProtoNumber(2) val font: Int = 0,
    @ProtoNumber(3) @ProtoType(ProtoIntegerType.FIXED) val textArgb: Int = 0,
    @ProtoNumber(4) @ProtoType(ProtoIntegerType.FIXED) val backgroundArgb: Int? = null,
)
