package app.pritanix.feature.live.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Link probe message carrying a [nonce], an [index] and an [echo] flag.
 */
@Serializable
data class LinkProbeDto(
    @ProtoNumber(1) val nonce: Long = 0L,
    @ProtoNumber(2) val index: Int = 0,
    @ProtoNumber(3) val echo: Boolean = false,
)
