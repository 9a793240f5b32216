/*
 * Protobuf message naming one sticker to withdraw by its identifier.
 */
package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class StickerWithdrawDto(
    @ProtoNumber(1) val stickerId: String = "",
)
